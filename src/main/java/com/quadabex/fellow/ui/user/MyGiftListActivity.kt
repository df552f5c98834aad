/*
 * Lists the user's gifts on a screen whose data comes entirely from the launching Intent.
 * makeIntent packs a gift list and a total count under the companion keys, and onCreate reads them
 * back. It shows the count in a header and feeds the list to GiftAdapter, which binds one row per
 * gift with its icon, name and quantity.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

class MyGiftListActivity : BaseActivity<NoViewModel>() {

    companion object {
        private const val EXTRA_GIFT_COUNT = "giftCount"
        private const val EXTRA_GIFTS = "gifts"
        /**
         * The header total is passed separately from the list, so it need not equal gifts.size.
         */
        fun makeIntent(context: Context, gifts: ArrayList<Gift>, giftCount: Int): Intent {
            return Intent(context, MyGiftListActivity::class.java)
                .putExtra(EXTRA_GIFTS, gifts)
                .putExtra(EXTRA_GIFT_COUNT, giftCount)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_gift_list)
        val gifts = intent.getParcelableArrayListExtra<Gift>(EXTRA_GIFTS)
        // Falls back to 0 when the extra is missing, so the header then shows a total of 0.
        val giftCount = intent.getIntExtra(EXTRA_GIFT_COUNT, 0)
        findViewById<View>(R.id.titleBar).findViewById<TextView>(R.id.tvTitle).text = "礼物墙"
        findViewById<TextView>(R.id.totalCount).text = "礼物总数: $giftCount"
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = GiftAdapter(this@MyGiftListActivity).apply {
                replace(gifts)
            }
        }
    }

    inner class GiftAdapter(context: Context) : BaseAdapter<Gift>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_my_gift
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.apply {
                val gift = getItem(position) as Gift
                GlideUtil.loadImage(context, findViewById(R.id.thumb), gift.icon)
                findViewById<TextView>(R.id.name).text = gift.name
                // The quantity is prefixed with x, so a gift with count 3 shows "x3".
                findViewById<TextView>(R.id.count).text = "x${gift.count}"
            }
        }
    }

}
