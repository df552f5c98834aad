/*
 * Bottom sheet for choosing a payment method. A tap on either button passes "wechat" or "alipay"
 * to selectFunc and then dismisses the sheet. The default selectFunc does nothing, so a caller
 * must supply one for the choice to take effect.
 */
package com.quadabex.fellow.ui.setting

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.widget.CenterDrawableTextView
import com.quadabex.taowo.R

//支付方式
class PayTypeDialog(var selectFunc: (payType: String) -> Unit = {}) : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTransparent)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_pay_type, null)
        view.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            // The eight values are x and y radii for the top-left, top-right, bottom-right and
            // bottom-left corners, so only the top corners are rounded, by 20 dp.
            cornerRadii = floatArrayOf(
                20f.dp,
                20f.dp,
                20f.dp,
                20f.dp,
                0f,
                0f,
                0f,
                0f
            )
        }

        view.findViewById<CenterDrawableTextView>(R.id.btnWx).setOnClickListener {
            // The callback runs before the sheet is dismissed.
            selectFunc("wechat")
            dismiss()
        }

        view.findViewById<CenterDrawableTextView>(R.id.btnALi).setOnClickListener {
            selectFunc("alipay")
            dismiss()
        }

        dialog.setContentView(view)
        return dialog
    }

}
