package com.quadabex.fellow.util

import android.view.View
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.showKeyboard

/**
 * Soft keyboard for a view; same work as the View.hideKeyboard/showKeyboard extensions. A null
 * view (a findViewById that found nothing) is ignored.
 */
object KeyboardUtil {

    @JvmStatic
    fun hideKeyboard(view: View?) {
        view?.hideKeyboard()
    }

    @JvmStatic
    fun showKeyboard(view: View?) {
        view?.showKeyboard()
    }
}
