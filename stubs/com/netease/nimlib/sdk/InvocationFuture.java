// Stand-in for the NetEase NIM SDK's com.netease.nimlib.sdk.InvocationFuture: the result of an
// asynchronous call of the in-process IM service; the callback runs on the main thread.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
