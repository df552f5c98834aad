/*
 * The test instance subscribes to the default EventBus to count OnLogOutEvent posts while
 * ErrorHandler.handleHttpException maps failures to NetworkException codes. The http helper builds
 * a refused Retrofit response, by default with an Authorization header.
 */
package com.quadabex.fellow.api

import com.quadabex.fellow.OnLogOutEvent
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException

class ErrorHandlerTest {
    /**
     * With default POSTING delivery, subscribers run on the posting thread, so the list is
     * complete as soon as handleHttpException returns.
     */
    private val logouts = mutableListOf<OnLogOutEvent>()

    @Subscribe
    fun onLogOut(e: OnLogOutEvent) {
        logouts.add(e)
    }

    /**
     * Subscribing only during a test and unsubscribing after it keeps logouts from other tests out
     * of this list.
     */
    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    /** A refused answer to a request sent with [auth] as its login, or with none. */
    private fun http(code: Int, body: String, auth: String? = "Token t") = HttpException(Response.error<Any>(
        ResponseBody.create(MediaType.parse("application/json"), body),
        okhttp3.Response.Builder().code(code).message("refused").protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url("http://localhost/").apply { auth?.let { header("Authorization", it) } }.build())
            .build()))

    @Test
    fun expiredLoginLogsOutWithOrWithoutAServerBody() {
        val plain = ErrorHandler.handleHttpException(http(401, ""))
        assertEquals(401, plain.code)
        // A JSON body's code and message replace the HTTP status, and fromServer marks where they
        // came from.
        val fromServer = ErrorHandler.handleHttpException(http(401, """{"code":4010,"message":"token expired"}"""))
        assertEquals(4010, fromServer.code)
        assertEquals("token expired", fromServer.message)
        assertTrue(fromServer.fromServer)
        // Both requests above carried the default "Token t" login, so each posted one logout.
        assertEquals(2, logouts.size)
        // A request sent while logged out, answered after the next login, leaves that login alone.
        assertEquals(401, ErrorHandler.handleHttpException(http(401, "", auth = null)).code)
        ErrorHandler.handleHttpException(http(401, """{"code":401,"message":"x"}""", auth = null))
        // Neither request without an Authorization header posted a logout, whether or not it had a
        // body.
        assertEquals(2, logouts.size)
    }

    @Test
    fun otherFailuresKeepTheSessionAndMapToTheirCodes() {
        assertEquals(404, ErrorHandler.handleHttpException(http(404, "")).code)
        // A timeout has no HTTP status and maps to -99.
        assertEquals(-99, ErrorHandler.handleHttpException(SocketTimeoutException()).code)
        val same = NetworkException(7, "x")
        // An existing NetworkException comes back as the very same object.
        assertTrue(ErrorHandler.handleHttpException(same) === same)
        assertEquals(0, logouts.size)
    }
}
