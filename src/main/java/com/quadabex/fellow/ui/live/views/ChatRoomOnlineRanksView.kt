/*
 * Shows a room's online count and a row of ranked user avatars, one per Rank. Assigning
 * onlineCount writes the number into the count label. Assigning ranks discards every avatar item
 * and inflates a new one per entry in list order, so the list index decides each badge's styling.
 * Taps on the count or on an avatar reach the hosting ChatRoomActivity's current fragment, and do
 * nothing when the context is not that activity or it has no current fragment.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.item_room_online_rank_users.view.*
import kotlinx.android.synthetic.main.item_stream_online.view.*

class ChatRoomOnlineRanksView : LinearLayout {
    var onlineCount: Int = 0
        set(value) {
            field = value
            txtOnlineCount.text = value.toString()
        }

    // Only assignment runs this setter, so changing the held list in place does not refresh the
    // displayed items.
    var ranks: List<Rank> = mutableListOf()
        set(value) {
            field = value
            viewUsers.removeAllViews()
            value.forEachIndexed { idx, rank ->
                viewUsers.addView(getItemView(rank, idx))
            }
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflating with this as root attaches the layout's children here, which is what lets
        // txtOnlineCount and viewUsers resolve.
        LayoutInflater.from(context).inflate(R.layout.item_room_online_rank_users, this)
        txtOnlineCount.onClick {
            ((context) as? ChatRoomActivity)?.let {
                it.currentFragment?.showRanks()
            }
        }
    }

    private fun getItemView(item: Rank, position: Int): View {
        // With a null root, the item's own root layout attributes are not applied, so addView
        // gives it default LinearLayout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_stream_online, null)
        view.apply {
            val context = context!!
            GlideUtil.loadAvatar(
                context,
                ivAvatar,
                item.user.avatar,
                item.user.gender,
                "mthumb"
            )

            // Scores above 10000 are shown in tens of thousands with one decimal, e.g. 12345
            // becomes 1.2万, while exactly 10000 still prints as 10000.
            if (item.score > 10000) tvSend.text = "${"%.1f".format(item.score / 10000.0)}万"
            else tvSend.text = "${item.score}"

            val gd = GradientDrawable().apply {
                cornerRadius = 6f.dp.toFloat()
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = 12f.dp.toFloat()
            }

            val type = item.score
            // Positions 0, 1 and 2 each get their own gradient, a white 1dp stroke and their own
            // text color, but only with a positive score; every other item gets a translucent dark
            // fill with no stroke.
            if (position == 0 && type > 0) {
                gd.colors = intArrayOf(0xFFFFF477.toInt(), 0xFFF1A745.toInt())
                gd.setStroke(1.dp, 0xFFFFFFFF.toInt())
                tvSend.setTextColor(Color.parseColor("#9B410B"))

            } else if (position == 1 && type > 0) {
                gd.colors = intArrayOf(0xFFFDFEFD.toInt(), 0xFF859FAB.toInt())
                gd.setStroke(1.dp, 0xFFFFFFFF.toInt())
                tvSend.setTextColor(Color.parseColor("#3F6075"))

            } else if (position == 2 && type > 0) {
                gd.colors = intArrayOf(0xFFFDD7BC.toInt(), 0xFFD57732.toInt())
                gd.setStroke(1.dp, 0xFFFFFFFF.toInt())
                tvSend.setTextColor(Color.parseColor("#945000"))

            } else {
                gd.colors = intArrayOf(0x66000000.toInt(), 0x66000000.toInt())
                gd.setStroke(0, 0xFFFFFFFF.toInt())
                tvSend.setTextColor(0xFFFFFFFF.toInt())
            }

            tvSend.background = gd
            // A zero or negative score hides the score badge altogether, whatever styling it
            // received above.
            tvSend.goneIf(type <= 0)
            onClick {
                ((view.context) as? ChatRoomActivity)?.let {
                    it.currentFragment?.showUserDialog(item.user)
                }
            }
        }
        return view
    }
}
