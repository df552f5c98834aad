// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.configure.PickerOptions
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(context: Context, listener: OnTimeSelectListener?) {
    private val options = PickerOptions(context).apply { timeSelectListener = listener }

    fun setTimeSelectChangeListener(listener: OnTimeSelectChangeListener): TimePickerBuilder {
        options.timeSelectChangeListener = listener
        return this
    }

    fun isCyclic(cyclic: Boolean): TimePickerBuilder {
        options.cyclic = cyclic
        return this
    }

    /** Runs before the picker closes on its cancel button. */
    fun addOnCancelClickListener(cancelListener: View.OnClickListener): TimePickerBuilder {
        options.cancelListeners.add(cancelListener)
        return this
    }

    /** The platform number wheels show a fixed number of rows; kept for the call only. */
    fun setItemVisibleCount(count: Int): TimePickerBuilder = this

    /** The platform number wheels size their own text; kept for the call only. */
    fun setContentTextSize(textSizeContent: Int): TimePickerBuilder = this

    /** The platform number wheels space their own rows; kept for the call only. */
    fun setLineSpacingMultiplier(lineSpacingMultiplier: Float): TimePickerBuilder = this

    fun setSubmitColor(textColorConfirm: Int): TimePickerBuilder {
        options.submitColor = textColorConfirm
        return this
    }

    fun setCancelColor(textColorCancel: Int): TimePickerBuilder {
        options.cancelColor = textColorCancel
        return this
    }

    fun setDate(date: Calendar): TimePickerBuilder {
        options.date = date
        return this
    }

    fun setRangDate(startDate: Calendar, endDate: Calendar): TimePickerBuilder {
        options.startDate = startDate
        options.endDate = endDate
        return this
    }

    fun isDialog(isDialog: Boolean): TimePickerBuilder {
        options.isDialog = isDialog
        return this
    }

    fun build(): TimePickerView = TimePickerView(options)
}
