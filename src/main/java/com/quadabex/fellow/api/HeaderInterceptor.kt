/*
 * Rebuilds each outgoing request with identity and version headers, then passes it down the OkHttp
 * chain. The user and mystery headers are added only when CacheManager returns them. A logged-out
 * request therefore carries no Authorization header, which ErrorHandler checks before treating a
 * 401 as the end of a session.
 */
package com.quadabex.fellow.api

import android.content.Context

import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.manager.CacheManager

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(var context: Context) : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        CacheManager.getUser()?.let {
            builder.addHeader("UID", it.id)
            builder.addHeader("Authorization", "Token ${it.auth_token}")
        }
        CacheManager.getCurrentMystery()?.let {
            builder.addHeader("MYSTERY", it.id)
        }
        builder.addHeader("DID", "bd.${BBApplication.byteDanceDeviceID}")
        builder.addHeader("POST", "v1")
        builder.addHeader("GROUP", "v1")
        builder.addHeader("User-Agent", BBApplication.userAgent)
        return chain.proceed(builder.build())
    }

}
