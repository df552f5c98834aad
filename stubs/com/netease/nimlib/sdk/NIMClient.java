// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.NIMClient: hands out the services of the
// in-process IM (LocalIm.kt) instead of connecting to the NetEase cloud, and takes the app's notification
// config (StatusBarNotifier.kt).
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {
    private NIMClient() {
    }

    public static <T> T getService(Class<T> clazz) {
        return LocalIm.INSTANCE.service(clazz);
    }

    /** Keeps the status-bar notification config; there is no cloud to connect to. */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        StatusBarNotifier.INSTANCE.init(context, options);
    }

    /** Turns the status-bar notifications of messages on or off. */
    public static void toggleNotification(boolean on) {
        StatusBarNotifier.INSTANCE.setEnabled(on);
    }

    /** Replaces the status-bar notification config given to init. */
    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        StatusBarNotifier.INSTANCE.setConfig(config);
    }

    public static StatusCode getStatus() {
        return LocalIm.INSTANCE.getStatus();
    }
}
