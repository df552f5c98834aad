// Stand-in for Toasty (es.dmoral.toasty), not served: only the members this app calls.
package es.dmoral.toasty

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast

object Toasty {
    private var errorColor = 0xFFD50000.toInt()
    private var infoColor = 0xFF3F51B5.toInt()
    private var textColor = 0xFFFFFFFF.toInt()

    /** Collects colours; apply() makes them the ones later toasts use. */
    class Config private constructor() {
        private var errorColor = Toasty.errorColor
        private var infoColor = Toasty.infoColor
        private var textColor = Toasty.textColor

        fun setErrorColor(color: Int): Config {
            errorColor = color
            return this
        }

        fun setInfoColor(color: Int): Config {
            infoColor = color
            return this
        }

        fun setTextColor(color: Int): Config {
            textColor = color
            return this
        }

        fun apply() {
            Toasty.errorColor = errorColor
            Toasty.infoColor = infoColor
            Toasty.textColor = textColor
        }

        companion object {
            @JvmStatic
            fun getInstance(): Config = Config()
        }
    }

    // The icon flag is accepted as called; these toasts show text only.
    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        custom(context, message, duration, errorColor)

    @JvmStatic
    fun info(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        custom(context, message, duration, infoColor)

    private fun custom(context: Context, message: CharSequence, duration: Int, tint: Int): Toast {
        val toast = Toast.makeText(context, message, duration)
        @Suppress("DEPRECATION")
        val view = toast.view
        // When getView gives null (text toasts of apps targeting Android 11 or later), this stub
        // shows the system toast without the tint or text colour; Toasty sets its own inflated
        // layout as the view instead.
        if (view != null) {
            val background = view.background
            if (background != null) {
                background.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN)
            } else {
                view.background = GradientDrawable().apply { setColor(tint) }
            }
            view.findViewById<TextView>(android.R.id.message)?.setTextColor(textColor)
        }
        return toast
    }
}
