/*
 * Bottom panel that lists rooms to pick from. initViews turns the rooms into adapter rows, sizes
 * the panel from the row count and pins it to the container's bottom. playShowAnimation dims the
 * background and slides the panel up by that height. Tapping a room row passes it to onChooseRoom,
 * then dismisses with animation.
 */
package com.quadabex.fellow.ui.live.dialog

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomRole
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class ChooseRoomDialog : BasePresentViewDialog() {

    companion object {
        private const val EXTRA_ROOMS = "rooms"

        fun newInstance(rooms: List<Room>): ChooseRoomDialog {
            val dialog = ChooseRoomDialog()
            // initViews reads this field, so the list has to be set before the views are built.
            dialog.rooms = rooms
            return dialog
        }
    }

    private var rooms = listOf<Room>()
    var maxHeight: Int = 200.dp
    var onChooseRoom: ((room: Room) -> Unit)? = null

    override fun initViews(context: Context) {
        super.initViews(context)
        val list = arrayListOf<Room?>()
        rooms.forEach { list += it }
        // a null entry shows the "no other rooms" placeholder row
        if (rooms.all { it.role == RoomRole.CREATOR.value }) {
            // This also runs when rooms is empty, since all() is true for an empty list, so the
            // placeholder becomes the only row.
            list += null
        }
        // Each row counts as 60dp, capped at 7.5 rows: 3 rows give 180dp, while 10 rows give 60 ×
        // 7.5 = 450dp.
        maxHeight = (60.dp * minOf(list.size.toDouble(), 7.5)).toInt()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_room, null)
        val adapter = ItemAdapter(context)
        adapter.replace(ArrayList(list))
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        container.addView(view, RelativeLayout.LayoutParams(wrapContent, maxHeight).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    override fun playShowAnimation() {
        super.playShowAnimation()
        rootView.playBackgroundColorAnimation(0f, 0.6f, 400)
        // The panel starts maxHeight plus 50dp below its resting place and eases to 0 over 600ms.
        Glider.glide(Skill.ExpoEaseOut, 600f, ObjectAnimator.ofFloat(container, "translationY", (maxHeight + 50f.dp).toFloat(), 0f)).apply {
            duration = 600
            start()
        }
    }

    inner class ItemAdapter(context: Context) : BaseAdapter<Room?>(context) {

        override fun getConvertView(viewType: Int) = R.layout.item_choose_room

        /**
         * Both branches set clickability, text colour, badge visibility and the click handler,
         * because RecyclerView reuses item views and a view last bound to a room would otherwise
         * keep that state.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val room = getItem(position)
            with(holder.itemView) {
                val txt = findViewById<TextView>(R.id.txt)
                if (room != null) {
                    isClickable = true
                    txt.text = room.fmTitleWithRole
                    txt.textColorResource = R.color.mainText
                    findViewById<TextView>(R.id.txtLiving).goneIf(room.session.finished)
                    onClick {
                        onChooseRoom?.invoke(room)
                        dismissAnimated()
                    }
                } else {
                    isClickable = false
                    txt.text = "暂未管理其他FM房间"
                    txt.textColorResource = R.color.lightText
                    findViewById<TextView>(R.id.txtLiving).gone()
                    // This replaces a handler left over from an earlier room binding, so tapping
                    // the placeholder does nothing.
                    onClick {
                    }
                }
            }
        }
    }
}
