/*
 * Supplies spinner rows for a list of (count, title) pairs. An entry whose count is 0 is drawn as
 * a grey, centred label built in code, while every other entry inflates the item layout and shows
 * its count and title in two text views.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R
import kotlin.Pair
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor

class GiftCountAdapter(context: Context, objects: List<Pair<Int, String>>) :
    ArrayAdapter<Pair<Int, String>>(context, R.layout.item_spinner_gift_count, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // Count 0 selects the label-style row; a null item skips this branch and goes through
        // inflation like the rest.
        return if (item?.first == 0) {
            val bg = RelativeLayout(context).apply {
                addView(TextView(context).apply {
                    backgroundColor = Color.parseColor("#C7C7C7")
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    text = item.second
                    textSize = 13f
                    layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                        marginStart = 18.dp
                        marginEnd = 18.dp
                    }
                })
                // The row is fixed at 26dp tall, and the text fills it apart from 18dp margins on
                // each side.
                layoutParams = FrameLayout.LayoutParams(matchParent, 26.dp)
            }
            bg
        } else LayoutInflater.from(context).inflate(R.layout.item_spinner_gift_count, null).apply {
            findViewById<TextView>(R.id.txtCount).text = "${item?.first}"
            findViewById<TextView>(R.id.txtTitle).text = "${item?.second}"
        }
    }
}
