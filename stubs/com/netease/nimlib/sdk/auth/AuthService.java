// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.auth.AuthService: logs an account into
// the in-process IM service (any non-empty account is accepted).
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

public interface AuthService {
    InvocationFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
