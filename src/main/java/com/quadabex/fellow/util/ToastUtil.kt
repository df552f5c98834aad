/*
 * Shows short toasts through Toasty on the application context, builds a custom centered toast
 * view, and triggers a short vibration. The Toasty colors are set in the object's initializer,
 * which runs on first access, so every toast shown through this object uses them.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.ext.dp

import es.dmoral.toasty.Toasty

object ToastUtil {

    init {
        Toasty.Config.getInstance()
                .setErrorColor(0xFFFF2020.toInt())
                .setInfoColor(0xA0000000.toInt())
                .setTextColor(0xFFFFFFFF.toInt())
                .apply()
    }

    @JvmStatic
    fun showError(msg: String?) {
        // Null or empty messages are dropped without showing anything.
        if (msg.isNullOrEmpty()) return
        Toasty.error(BBApplication.instance, msg, Toast.LENGTH_SHORT, false).show()
    }

    @JvmStatic
    fun showInfo(msg: String?) {
        if (msg.isNullOrEmpty()) return
        Toasty.info(BBApplication.instance, msg, Toast.LENGTH_SHORT, false).show()
    }

    @JvmStatic
    fun showCenterInfo(msg: String){
        // Unlike showInfo there is no empty check, and the toast is moved to the screen center.
        val t = Toasty.info(BBApplication.instance, msg, Toast.LENGTH_SHORT, false)
        t.setGravity(Gravity.CENTER,0,0)
        t.show()
    }

    fun todo() {
        debug("TODO")
    }

    @JvmStatic
    fun showStream(context: Context, msg: String?, icon: Int? = null) {

        // Replaces the toast's view with a TextView on a rounded dark GradientDrawable; a null msg
        // shows the fallback text, and an icon, when given, is drawn above the text.
        Toast(context).apply {
            setGravity(Gravity.CENTER, 0, 0)
            duration = Toast.LENGTH_SHORT
            TextView(context).apply {
                text = msg ?: "未知异常"
                textSize = 14f
                minWidth = 200.dp
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(0xFFFFFFFF.toInt())
                if (icon != null) {
                    compoundDrawablePadding = 18.dp
                    setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                }
                setPadding(20.dp, 15.dp, 20.dp, 15.dp)
                background = GradientDrawable().apply {
                    setColor(0xCC000000.toInt())
                    cornerRadius = 8.0f.dp.toFloat()
                }
            }.let { this.view = it }

        }.show()
    }

    fun vibrate() {
        val vibrator = BBApplication.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // API 26 and later use a 20 ms one-shot effect at amplitude 100; older versions vibrate 20
        // ms at default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(20, 100));
        } else {
            vibrator.vibrate(20)
        }
    }

    fun debug(text: String, tag: String = "") {
    }
}
