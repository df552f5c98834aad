// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.view

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import com.bigkoo.pickerview.configure.PickerOptions
import com.quadabex.taowo.R
import java.util.Calendar

/**
 * Year, month and day wheels (platform NumberPickers) under a bar with a cancel (R.id.btnCancel)
 * and a submit (R.id.btnSubmit) button. The wheels stay inside the range; the time of day comes
 * from the initial date.
 */
class TimePickerView(private val options: PickerOptions) : BasePickerView(options.context, options.isDialog) {
    private val calendar: Calendar = (options.date?.clone() as? Calendar) ?: Calendar.getInstance()
    /**
     * Year, month and day are the only wheels, built as platform NumberPickers. Android-PickerView
     * draws its own WheelView and can add hour, minute and second wheels, so the builder's
     * visible-count, text-size and spacing settings change nothing here.
     */
    private val yearWheel = NumberPicker(options.context)
    private val monthWheel = NumberPicker(options.context)
    private val dayWheel = NumberPicker(options.context)

    init {
        val context = options.context
        val bar = RelativeLayout(context)
        val cancel = Button(context).apply {
            id = R.id.btnCancel
            text = "取消"
            setBackgroundColor(0)
            options.cancelColor?.let { setTextColor(it) }
            setOnClickListener { v ->
                options.cancelListeners.forEach { it.onClick(v) }
                dismiss()
            }
        }
        val submit = Button(context).apply {
            id = R.id.btnSubmit
            text = "确定"
            setBackgroundColor(0)
            options.submitColor?.let { setTextColor(it) }
            setOnClickListener { v ->
                options.timeSelectListener?.onTimeSelect(calendar.time, v)
                dismiss()
            }
        }
        bar.addView(cancel, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        })
        bar.addView(submit, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        })
        dialogContainerLayout.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val wheels = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        yearWheel.setFormatter { "${it}年" }
        monthWheel.setFormatter { "${it}月" }
        dayWheel.setFormatter { "${it}日" }
        for (wheel in listOf(yearWheel, monthWheel, dayWheel)) {
            wheel.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            wheels.addView(wheel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            wheel.setOnValueChangedListener { _, _, _ -> onWheelChanged() }
        }
        dialogContainerLayout.addView(wheels, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        clampToRange()
        updateWheels()
    }

    private fun onWheelChanged() {
        val year = yearWheel.value
        val month = monthWheel.value - 1
        // A day past the end of the new month becomes its last day.
        val probe = Calendar.getInstance().apply {
            clear()
            set(year, month, 1)
        }
        val day = dayWheel.value.coerceAtMost(probe.getActualMaximum(Calendar.DAY_OF_MONTH))
        calendar.set(year, month, day)
        clampToRange()
        updateWheels()
        options.timeSelectChangeListener?.onTimeSelectChanged(calendar.time)
    }

    private fun clampToRange() {
        val start = options.startDate
        val end = options.endDate
        if (start != null && calendar.before(start)) {
            calendar.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        }
        if (end != null && calendar.after(end)) {
            calendar.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH))
        }
    }

    private fun updateWheels() {
        val start = options.startDate
        val end = options.endDate
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val startYear = start?.get(Calendar.YEAR) ?: year - 100
        val endYear = end?.get(Calendar.YEAR) ?: year + 100
        setRange(yearWheel, startYear, endYear, year)

        val minMonth = if (start != null && year == startYear) start.get(Calendar.MONTH) + 1 else 1
        val maxMonth = if (end != null && year == endYear) end.get(Calendar.MONTH) + 1 else 12
        setRange(monthWheel, minMonth, maxMonth, month)

        var minDay = 1
        var maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        if (start != null && year == startYear && month == minMonth) {
            minDay = start.get(Calendar.DAY_OF_MONTH)
        }
        if (end != null && year == endYear && month == maxMonth) {
            maxDay = minOf(maxDay, end.get(Calendar.DAY_OF_MONTH))
        }
        setRange(dayWheel, minDay, maxDay, calendar.get(Calendar.DAY_OF_MONTH))
    }

    private fun setRange(wheel: NumberPicker, min: Int, max: Int, value: Int) {
        wheel.minValue = min
        wheel.maxValue = maxOf(min, max)
        wheel.value = value.coerceIn(wheel.minValue, wheel.maxValue)
        wheel.wrapSelectorWheel = options.cyclic
    }
}
