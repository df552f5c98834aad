// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

/**
 * The date confirmed with the submit button; v is that button.
 */
fun interface OnTimeSelectListener {
    fun onTimeSelect(date: Date, v: View?)
}
