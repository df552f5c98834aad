// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), not served: only the members this app calls.
package com.bigkoo.pickerview.configure

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

/**
 * What the builder collected for the picker.
 */
class PickerOptions(val context: Context) {
    var timeSelectListener: OnTimeSelectListener? = null
    var timeSelectChangeListener: OnTimeSelectChangeListener? = null
    val cancelListeners = mutableListOf<View.OnClickListener>()
    var cyclic = false
    var date: Calendar? = null
    var startDate: Calendar? = null
    var endDate: Calendar? = null
    var submitColor: Int? = null
    var cancelColor: Int? = null
    var isDialog = false
}
