// Stand-in for Banner 1.4 (com.youth.banner), not served: only the members this app calls.
// Java, because the app's loaders override these methods with differing nullability.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Creates the view of one banner page and binds an item to it.
 */
public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
