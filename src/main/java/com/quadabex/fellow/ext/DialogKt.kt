/*
 * Shows the date picker from any Context and sizes a DialogFragment's window to a given width,
 * centered, with transparent background.
 */
package com.quadabex.fellow.ext

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

fun Context.showTimePicker(date: Calendar, l: (Date) -> Unit) {
    val instance = DatePickerDialog.newInstance(date)
    // The callback is a plain field, not an argument, so after recreation only the date is
    // restored.
    instance.onTimeSelect = l
    instance.show(this)
}

fun DialogFragment.setFullScreenStyle(dialogWidth: Int) {
    // Does nothing while the dialog or its window is null, so call it once the dialog exists.
    dialog?.window?.let {
        val lp = it.attributes
        lp.width = dialogWidth
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        it.attributes = lp
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
