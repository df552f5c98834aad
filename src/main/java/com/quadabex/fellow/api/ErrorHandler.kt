/*
 * Maps any throwable from a network call to a NetworkException. An existing NetworkException
 * passes through unchanged, and I/O failures become code -99. An HTTP error uses the server's JSON
 * error body when that body has a code or a message; otherwise it gets a fixed message chosen by
 * status. A 401 from a request that carried an Authorization header also posts OnLogOutEvent on
 * the default EventBus, whichever of these paths handles it.
 */
package com.quadabex.fellow.api

import com.quadabex.fellow.OnLogOutEvent
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.util.GsonUtil

import java.io.EOFException
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

object ErrorHandler {

    fun handleHttpException(e: Throwable): NetworkException {
        // Every type listed is an IOException subclass, so any IOException ends up on this branch.
        when (e) {
            is NetworkException -> {
                return e
            }
            is EOFException,
            is UnknownHostException,
            is ConnectException,
            is SocketException,
            is BindException,
            is SocketTimeoutException,
            is IOException
            -> return NetworkException(-99, "网络异常，请稍后再试")
        }
        if (e is HttpException) {
            try {
                val resError = e.response()?.errorBody()?.string() ?: ""
                val body = GsonUtil.fromJson(resError, ResBody::class.java)
                // A body with code 0 and an empty message counts as unusable, and the throw sends
                // it to the status mapping below.
                if (body.code != 0 || body.message.isNotEmpty()) {
                    if (e.code() == 401 && sentInASession(e)){
                        EventBus.getDefault().post(OnLogOutEvent())
                    }
                    return NetworkException(body.code, body.message, extra = body.extra, fromServer = true)
                } else {
                    throw java.lang.Exception()
                }
            } catch (exp: Exception) {
                // Reached when reading or parsing the error body throws, or when the body is
                // unusable. For example, status 503 falls in 502..504 and returns code 503 with
                // that range's message.
                var message: String
                when (e.code()) {
                    400 -> {
                        message = "请求参数错误"
                    }
                    401 -> {
                        message = "您的登录已过期，请重新登录"
                        //退出
                        if (sentInASession(e)) EventBus.getDefault().post(OnLogOutEvent())
                    }
                    403 -> {
                        message = "您当前没有访问权限"
                    }
                    404 -> {
                        message = "您请求的内容不存在或已被删除"
                    }
                    405 -> {
                        message = "请求方法错误"
                    }
                    500 -> {
                        message = "服务器出错啦，请稍后再试"
                    }
                    in 502..504 -> {
                        message = "服务器正在搬家，请稍后再试"
                    }
                    else -> {
                        message = "未知错误，请稍后再试"
                    }
                }
                return NetworkException(e.code(), message)
            }
        }
        // Any other throwable gets code 0 and keeps its toString as debug text, which
        // NetworkException.toString prefers over the message.
        return NetworkException(0, "网络异常，请稍后再试", e.toString())
    }

    /**
     * Only a request sent with a login can find that login expired. One sent while logged out, such
     * as a screen's late load while the user changes, has no session to end and must not end the next.
     */
    private fun sentInASession(e: HttpException) =
        e.response()?.raw()?.request()?.header("Authorization") != null

}
