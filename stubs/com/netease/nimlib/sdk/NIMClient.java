// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.NIMClient: hands out the services of the
// in-process IM (LocalIm.kt) instead of connecting to the NetEase cloud.
package com.netease.nimlib.sdk;

public class NIMClient {
    private NIMClient() {
    }

    public static <T> T getService(Class<T> clazz) {
        return LocalIm.INSTANCE.service(clazz);
    }

    public static StatusCode getStatus() {
        return LocalIm.INSTANCE.getStatus();
    }
}
