/*
 * Base class for overlay views that disappear on their own. show() waits duration milliseconds,
 * fades the view to transparent, then detaches it through removeFromSuperview.
 */
package unnamed

import android.content.Context
import android.widget.FrameLayout
import com.quadabex.fellow.ext.removeFromSuperview

open class RoomPKStarBaseHUDView : FrameLayout {

    constructor(context: Context) : super(context)

    var duration = 3000L

    fun show() {
        animate()
                .setStartDelay(duration)
                .alpha(0f)
                .withEndAction { removeFromSuperview() }
                .start()
    }
}
