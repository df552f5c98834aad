/*
 * Shows a bottom sheet where the user types a short text for a snatch request. Every edit re-reads
 * the trimmed field, enables send only at five or more characters, and updates a length counter.
 * Send hands the trimmed text to textCallback and dismisses the sheet. Close dismisses without
 * calling it. textCallback defaults to a no-op, so it must be set before showing the sheet to
 * receive the text.
 */
package com.quadabex.fellow.ui.quickorder

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R

class TextSnatchOrderFragment : BottomSheetDialogFragment() {
    var textCallback: (String) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SnatchBottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ADJUST_RESIZE makes the dialog window resize when the soft keyboard opens, so the input
        // and send button can stay visible.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val view = inflater.inflate(R.layout.fragment_text_snatch_order, container, false)

        view.findViewById<EditText>(R.id.et_content)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val content = view.findViewById<EditText>(R.id.et_content).text.trim().toString()
                    // Trimming first means "  abc  " counts as 3 and keeps send disabled, while
                    // "hello" counts as 5 and enables it.
                    view.findViewById<TextView>(R.id.btn_send).isEnabled = content.length >= 5
                    // Only the count is displayed; the 30 limit is not enforced in this code.
                    view.findViewById<TextView>(R.id.tv_text_length).text = "（${content.length}/30）"
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

        view.findViewById<TextView>(R.id.btn_send).onClick {
            // The text is trimmed again here, so the callback gets the same value the length check
            // used.
            val content = view.findViewById<EditText>(R.id.et_content).text.trim().toString()
            textCallback.invoke(content)
            // Using the allowing-state-loss variant keeps dismissal from throwing if state was
            // already saved.
            dismissAllowingStateLoss()
        }

        view.findViewById<ImageView>(R.id.iv_close).onClick {
            dismissAllowingStateLoss()
        }

        return view
    }
}
