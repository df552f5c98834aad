/*
 * Supplies a new LuckyWheelDialog each time this function object is invoked.
 */
package com.quadabex.fellow.ui.live.fragment

import com.quadabex.sm.ui.stream.lucky.LuckyWheelDialog

internal object ChatRoomBaseFragmentWheelDialog : () -> LuckyWheelDialog {
    override fun invoke(): LuckyWheelDialog {
        return LuckyWheelDialog()
    }
}
