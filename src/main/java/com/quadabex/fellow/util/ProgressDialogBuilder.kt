/*
 * Builds, but does not show, a loading dialog with the dialog_loading_hud layout, using the
 * LoadingDim theme when dimEnabled is set and Loading otherwise.
 */
package com.quadabex.fellow.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.quadabex.taowo.R

object ProgressDialogBuilder {

    fun build(
        context: Context,
        cancelable: Boolean = true,
        dimEnabled: Boolean = false
    ): AlertDialog {
        return AlertDialog.Builder(
            context,
            if (dimEnabled) R.style.LoadingDim else R.style.Loading
        )
            .setCancelable(cancelable)
            .setView(R.layout.dialog_loading_hud)
            .create()
    }
}
