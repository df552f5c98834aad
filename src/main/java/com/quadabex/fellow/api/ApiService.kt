/*
 * Builds one Retrofit instance when the object is first used and exposes the BBApi proxy created
 * from it. Its OkHttp client adds headers to every request through HeaderInterceptor and waits up
 * to 60 seconds to connect or read. Bodies are parsed with the shared Gson, and call errors pass
 * through the Rx error-handling adapter.
 */
package com.quadabex.fellow.api

import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.util.GsonUtil

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {

    private const val LOCAL_URL = "http://192.168.7.118:8080/api/"
    private const val TEST_URL = "http://test-server.example:9010/api/"

    private const val URL = "https://api.app.example/api/"

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(getUrl())
        .client(getOKHttpClient())
        .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
        .build()

    var api: BBApi = retrofit.create(BBApi::class.java)


    private fun getOKHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor(BBApplication.instance))

        builder.readTimeout(60, TimeUnit.SECONDS)
        builder.connectTimeout(60, TimeUnit.SECONDS)

        return builder.build()
    }

    /**
     * When the property is set, it wins over the built-in URL; the when has only its else branch.
     */
    fun getUrl(): String {
        return when {
            // A run here sets taowo.api.url to the local stand-in server; read once, when
            // retrofit is built.
            else -> System.getProperty("taowo.api.url") ?: URL
        }
    }

}
