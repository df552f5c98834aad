/*
 * Shows a wheel date picker pinned to the bottom of a presented dialog and reports the chosen date
 * through onTimeSelect. newInstance puts the starting Calendar into the fragment arguments.
 * initViews reads it back, builds the picker with a fixed selectable range, and moves the picker's
 * own layout into this dialog's container. A local variable holds the latest scrolled date because
 * the change listener overwrites it. The submit button passes that date to onTimeSelect, then
 * dismisses. onTimeSelect is read only when a button is pressed, so it can be set any time before
 * that.
 */
package com.quadabex.fellow.ext

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.taowo.R
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class DatePickerDialog : BasePresentDialog() {
    companion object {
        /**
         * The Calendar is stored as a Serializable under "date", the key initViews reads. Because
         * it sits in the arguments bundle, it survives fragment recreation.
         */
        fun newInstance(date: Calendar): DatePickerDialog {
            val newFragment = DatePickerDialog()
            newFragment.arguments = Bundle().apply {
                putSerializable("date", date)
            }
            return newFragment
        }
    }

    /**
     * Receives the picked date on submit. When it is null, submitting only dismisses the dialog.
     */
    var onTimeSelect: ((Date) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setEnableDragDismiss(false)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogWithNavigation
    }

    override fun initViews() {
        super.initViews()
        // Selectable range: from 117 years ago up to 12 years ago
        val currentCal = Calendar.getInstance()
        val startCal = Calendar.getInstance()
        // Month 0 is January, so the range starts on 1 January. The time of day stays whatever
        // getInstance captured.
        startCal.set(currentCal.get(Calendar.YEAR) - 117, 0, 1)
        val endCal = Calendar.getInstance()
        endCal.set(
            currentCal.get(Calendar.YEAR) - 12,
            currentCal.get(Calendar.MONTH),
            currentCal.get(Calendar.DAY_OF_MONTH)
        )
        // A missing argument, or one that is not a Calendar, falls back to the current moment.
        val selectedDate = (arguments?.getSerializable("date") as? Calendar) ?: Calendar.getInstance()
        // Starts as the initial date, so submitting without scrolling returns that date unchanged.
        var date = selectedDate.time
        val layout = TimePickerBuilder(requireContext(), null)
            .setTimeSelectChangeListener {
                date = it
            }
            .isCyclic(false)
            .addOnCancelClickListener {
                dismissAnimated {
                    onTimeSelect?.invoke(date)
                }
            }
            .setItemVisibleCount(6)
            .setContentTextSize(20)
            .setLineSpacingMultiplier(2.5f)
            .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.mainColor))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.subText))
            .setDate(selectedDate)
            .setRangDate(startCal, endCal)
            .isDialog(true)
            .build()
            .dialogContainerLayout
        layout.findViewById<Button>(com.quadabex.taowo.R.id.btnSubmit).onClick {
            onTimeSelect?.invoke(date)
            dismissAnimated {}
        }
        layout.findViewById<Button>(com.quadabex.taowo.R.id.btnCancel).onClick {
            dismissAnimated {}
        }
        (layout.parent as? ViewGroup)?.removeView(layout)
        container.addView(layout, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }
}
