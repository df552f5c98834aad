// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.StatusCode (login state).
package com.netease.nimlib.sdk;

public enum StatusCode {
    INVALID, UNLOGIN, CONNECTING, LOGINING, LOGINED, KICKOUT, PWD_ERROR, FORBIDDEN;

    public boolean wontAutoLogin() {
        return this == KICKOUT || this == PWD_ERROR || this == FORBIDDEN;
    }
}
