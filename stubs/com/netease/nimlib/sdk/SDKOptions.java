// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.SDKOptions: the options NIMClient.init
// takes; only the status-bar notification config is used here.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
