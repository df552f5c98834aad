// Stand-in for Umeng U-Share 7.x (com.umeng.socialize), not served: only the members this app calls.
// Java, because callers both assign `title` and call setTitle(...).
package com.umeng.socialize.media;

/**
 * A web page to share: link, title, description and thumbnail.
 */
public class UMWeb {
    private final String mUrl;
    private String mTitle;
    private String mDescription;
    private UMImage mThumb;

    public UMWeb(String url) {
        mUrl = url;
    }

    public String toUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }
}
