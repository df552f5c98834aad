// Stand-in for Umeng U-Share 7.x (com.umeng.socialize), not served: only the members this app calls.
// Java, like UMWeb beside it, so the app may pass nullable values.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * A share thumbnail (an image url or a drawable resource); nothing is loaded, as no share is sent here.
 */
public class UMImage {
    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }
}
