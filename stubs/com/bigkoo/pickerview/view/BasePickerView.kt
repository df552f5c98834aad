// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * The picker's content ([dialogContainerLayout]) and the dialog that holds it when the builder
 * asked for a dialog.
 */
open class BasePickerView(context: Context, isDialog: Boolean) {
    val dialogContainerLayout: ViewGroup = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
    }

    val dialog: Dialog = Dialog(context).apply {
        if (isDialog) {
            setContentView(dialogContainerLayout)
        }
    }

    protected fun dismiss() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
