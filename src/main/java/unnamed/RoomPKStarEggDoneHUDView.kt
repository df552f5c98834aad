/*
 * Builds an egg-task result overlay from a RoomPKStarEggTask.Result. It hands the icon to
 * GlideUtil.loadImage, fills in the nickname and the props text behind a fixed prefix, and spins
 * the light image through rotateForever.
 */
package unnamed

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.quadabex.fellow.ext.rotateForever
import com.quadabex.fellow.model.RoomPKStarEggTask
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

class RoomPKStarEggDoneHUDView : RoomPKStarBaseHUDView {

    constructor(context: Context, result: RoomPKStarEggTask.Result) : super(context) {
        inflate(context, R.layout.item_room_star_pk_ing_hud_egg_result, this)

        GlideUtil.loadImage(context, findViewById(R.id.imgEggResult), result.icon)

        findViewById<TextView>(R.id.txtEggHitNickname).text = result.nickname
        findViewById<TextView>(R.id.txtEggHitProps).text = "获得${result.props}"

        findViewById<ImageView>(R.id.imgPKLightEgg).rotateForever()

        // The fade-out starts inside the constructor, so the base duration is read here. Changing
        // duration after construction has no effect.
        show()
    }

}
