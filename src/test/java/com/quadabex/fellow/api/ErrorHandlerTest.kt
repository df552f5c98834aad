package com.quadabex.fellow.api

import com.quadabex.fellow.OnLogOutEvent
import okhttp3.MediaType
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
    private val logouts = mutableListOf<OnLogOutEvent>()

    @Subscribe
    fun onLogOut(e: OnLogOutEvent) {
        logouts.add(e)
    }

    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body)))

    @Test
    fun expiredLoginLogsOutWithOrWithoutAServerBody() {
        val plain = ErrorHandler.handleHttpException(http(401, ""))
        assertEquals(401, plain.code)
        val fromServer = ErrorHandler.handleHttpException(http(401, """{"code":4010,"message":"token expired"}"""))
        assertEquals(4010, fromServer.code)
        assertEquals("token expired", fromServer.message)
        assertTrue(fromServer.fromServer)
        assertEquals(2, logouts.size)
    }

    @Test
    fun otherFailuresKeepTheSessionAndMapToTheirCodes() {
        assertEquals(404, ErrorHandler.handleHttpException(http(404, "")).code)
        assertEquals(-99, ErrorHandler.handleHttpException(SocketTimeoutException()).code)
        val same = NetworkException(7, "x")
        assertTrue(ErrorHandler.handleHttpException(same) === same)
        assertEquals(0, logouts.size)
    }
}
