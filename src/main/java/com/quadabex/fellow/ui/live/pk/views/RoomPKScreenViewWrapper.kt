/*
 * Keeps at most one RoomPKScreenView child that matches the current pk's screen. It reuses the
 * child while the screen id stays the same, replaces it when the id changes, and removes it when
 * there is no screen. When the child finishes, it clears the PK through LiveCenter.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.clearPK
import com.quadabex.fellow.ext.removeFromSuperview

class RoomPKScreenViewWrapper constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private var viewPK: RoomPKScreenView? = null

    var pk: RoomPK? = null
        set(value) {
            field = value

            // Null equals null here, so going from no screen to no screen keeps nothing and
            // removes nothing.
            if (pk?.screen?.id != viewPK?.pk?.screen?.id) {
                viewPK?.removeFromSuperview()
                viewPK = null
            }

            if (pk?.screen != null) {
                // Reuse the kept child if there is one. Otherwise create one and attach it before
                // passing it the pk.
                val viewPK = viewPK ?: RoomPKScreenView(context).apply {
                    this@RoomPKScreenViewWrapper.addView(this)

                    onFinish = {
                        LiveCenter.clearPK()
                    }
                }
                this.viewPK = viewPK
                this.viewPK?.pk = pk
            } else {
                viewPK?.removeFromSuperview()
                viewPK = null
            }
        }
}
