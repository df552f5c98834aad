/*
 * Keeps a phone number and two request actions that share the view model's disposable: one asks
 * the server to send a code to that phone, the other logs in with the phone plus a code.
 */
package com.quadabex.fellow.ui.login

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

//根据手机号获取验证码
class SMSCodeViewModel : BaseViewModel() {

    /**
     * Set this before running either action; both lambdas read it, and an unset lateinit throws.
     */
    lateinit var phone: String

    val loginAction = RequestAction <String, ResBody<User>> ({ authCode ->
        ApiService.api.login(
                mapOf("phone" to phone, "auth_code" to authCode)
        ).compose(RxSchedulers.ioMain())

    }, disposable)

    //发送验证码
    val sendCodeAction = RequestAction <Unit, Unit> ({
        // The map discards the server's reply so the action's result type is Unit.
        ApiService.api.sendSmsCode(mapOf("phone" to phone)).compose(RxSchedulers.ioMain()).map {
            Unit
        } //操作符将一个序列的元素变换成另外一个序列, 这里是变成Unit， 也可视为将其他类型变成 空
    }, disposable)
}
