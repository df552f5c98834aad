// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.listener

import java.util.Date

/**
 * The date shown by the wheels, each time one of them moves.
 */
fun interface OnTimeSelectChangeListener {
    fun onTimeSelectChanged(date: Date)
}
