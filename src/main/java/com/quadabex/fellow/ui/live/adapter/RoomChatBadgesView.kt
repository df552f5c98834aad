/*
 * Inflates a badge row shown beside a room chat sender and refills it each time `user` is
 * assigned. The `user` setter picks a role label from the current room session, then hands the
 * user to the tag view and the top-badge view and toggles the mystery, lord, ally and PK icons.
 * `showRoles` is read only inside that setter, so it must be set before `user`. Assigning null
 * stores it but leaves every child view as it was.
 */
package com.quadabex.fellow.ui.live.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.LordLevel
import com.quadabex.fellow.model.RoomRole
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_badges_chat.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource

class RoomChatBadgesView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Changing this after `user` is set has no effect until `user` is assigned again.
     */
    var showRoles: Boolean = true

    var user: User? = null
        set(value) {
            field = value
            if (value != null) {
                if (showRoles) {
                    val session = LiveCenter.currentRoomSession
                    // With no current session, or a role other than ADMIN or CREATOR, the role
                    // label is hidden.
                    val role = session?.role(value) ?: RoomRole.NONE
                    when (role) {
                        RoomRole.ADMIN -> {
                            txtRole.visible()
                            txtRole.text = "管"
                            txtRole.backgroundResource = R.drawable.bg_room_admin_gradient
                        }
                        RoomRole.CREATOR -> {
                            txtRole.visible()
                            txtRole.text = "主播"
                            txtRole.backgroundResource = R.drawable.bg_blue_gradient_7r
                        }
                        else -> {
                            txtRole.gone()
                        }
                    }
                } else {
                    txtRole.gone()
                }
                
                // Gender is turned off on the tag view before it receives the user.
                viewTags.showGender = false
                viewTags.user = value

                imgMystery.goneIf(value.is_mystery != true)

                txtTopBadge.badges = value.badges

                // An unknown level (from returns null) becomes 0, e.g. no lord data gives 0 and
                // the lord icon is hidden.
                val lordLevel = LordLevel.from(value.room_extra?.lord?.level)?.iconBadge ?: 0
                iconLord.goneIf(lordLevel == 0)
                iconLord.imageResource = lordLevel
                iconLordAlly.visibleIf(value.room_extra?.lord?.ally == true)

                iconPKMVP.visibleIf(value.room_extra?.pk_mvp == true)
            }
        }

    /**
     * Inflating with this as root attaches the layout, so the synthetic child views exist from
     * here on.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_room_badges_chat, this)
    }

}
