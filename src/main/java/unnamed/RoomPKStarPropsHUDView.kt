/*
 * Overlay that announces a props use by either side. isMe picks the caption, the color of the
 * caption and name, and which info text is shown. Unlike the other overlays, it skips show(). It
 * fades in after delay ms, stays 3000 ms, then fades out and removes itself.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.RoomPKProps
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class RoomPKStarPropsHUDView : RoomPKStarBaseHUDView {

    constructor(context: Context, props: RoomPKProps, isMe:Boolean,delay: Long = 0) : super(context) {
        inflate(context, R.layout.item_room_star_pk_ing_hud_props, this)

        GlideUtil.loadImage(context, findViewById(R.id.imgProps), props.icon)
        // Two fixed ARGB colors: one for your own side, one for the opposing side.
        val color = Color.parseColor(if(isMe)"#FF2395FE" else "#FFF74C31")

        findViewById<TextView>(R.id.txtPropsTitle).text = if (isMe)"我方使用" else "对方使用"
        findViewById<TextView>(R.id.txtPropsName).text = props.name

        findViewById<TextView>(R.id.txtPropsTitle).setTextColor(color)
        findViewById<TextView>(R.id.txtPropsName).setTextColor(color)

        if (isMe) {
            findViewById<TextView>(R.id.txtPropsInfo).text = props.hud_info
        } else {
            // For the opposing side, hud_info_target is shown when it is not null, and hud_info is
            // used otherwise.
            findViewById<TextView>(R.id.txtPropsInfo).text = props.hud_info_target ?: props.hud_info
        }

        // Starts fully transparent so the delayed animation fades it in from nothing.
        alpha = 0f

        // The second animation is chained from the first one's end action, so the 3000 ms hold is
        // counted from when the view is fully visible.
        animate().setStartDelay(delay).alpha(1f).withEndAction {
            animate().setStartDelay(3000L).alpha(0f).withEndAction {
                removeFromSuperview()
            }.start()
        }
    }


}
