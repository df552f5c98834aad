/*
 * Failure overlay with a title and a message, and goneIf hides either one when it is empty. By
 * default the title is a fixed text and the message is empty, so only the title shows.
 */
package unnamed

import android.content.Context
import android.widget.TextView
import com.quadabex.fellow.ext.goneIf
import com.quadabex.taowo.R

class RoomPKStarFailHUDView : RoomPKStarBaseHUDView {

    constructor(context: Context, title: String = "任务失败", msg: String = "") : super(context) {
        inflate(context, R.layout.item_room_star_pk_ing_hud_fail, this)


        findViewById<TextView>(R.id.txtHUDFailTitle).text = title
        findViewById<TextView>(R.id.txtHUDFailTitle).goneIf(title.isEmpty())
        findViewById<TextView>(R.id.txtHUDFailMsg).text = msg
        findViewById<TextView>(R.id.txtHUDFailMsg).goneIf(msg.isEmpty())

        // Starts the inherited delayed fade-out and removal.
        show()
    }
}
