// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
// Java, so the app's implementation may choose the nullability of the parameters.
package com.xuexiang.xupdate.proxy;

import java.io.File;
import java.util.Map;

/**
 * The network side of the update flow: the version check request and the apk download.
 */
public interface IUpdateHttpService {
    void asyncGet(String url, Map<String, Object> params, Callback callBack);

    void asyncPost(String url, Map<String, Object> params, Callback callBack);

    void download(String url, String path, String fileName, DownloadCallback callback);

    void cancelDownload(String url);

    interface Callback {
        void onSuccess(String result);

        void onError(Throwable throwable);
    }

    interface DownloadCallback {
        void onStart();

        void onProgress(float progress, long total);

        void onSuccess(File file);

        void onError(Throwable throwable);
    }
}
