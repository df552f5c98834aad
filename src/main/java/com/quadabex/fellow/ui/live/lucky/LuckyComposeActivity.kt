/*
 * Loads the user's gifts from luckyBoxesCompose and shows them in a three-column grid, with a
 * progress view while the request runs and an empty-state label tied to whether the returned list
 * has entries. Tapping a gift that has a compose recipe opens LuckyComposeAlertView over the
 * activity's decor content view. When that alert finishes, its done block replaces the adapter's
 * whole list with the gifts it hands back, so the grid updates without a second fetch.
 */
package com.quadabex.fellow.ui.live.lucky

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.lucky.alerts.LuckyComposeAlertView
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.GridItemDecoration
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_lucky_compose.*

class LuckyComposeActivity : BaseActivity<NoViewModel>() {

    override fun getFullScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_compose)


        back.onClick {
            finish()
        }

        // Three columns, with 20dp side padding and 10dp item spacing from the decoration.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.setPadding(20.dp, 0, 20.dp, 0)
        recyclerView.addItemDecoration(
            GridItemDecoration.Builder(this)
                .size(10.dp)
                .build()
        )
        // The adapter must be set before refreshGifts runs, because the success handler casts
        // recyclerView.adapter to LuckyComposeAdapter.
        recyclerView.adapter = LuckyComposeAdapter(this)

        refreshGifts()
    }

    private fun refreshGifts() {
        progress.visible()
        compositeDisposable.add(
            ApiService.api.luckyBoxesCompose()
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    progress.invisible()
                }
                .subscribe({
                    (recyclerView.adapter as LuckyComposeAdapter).replace(it.list)
                    // A null or empty list leaves the empty label in play; any entry switches it
                    // off.
                    txtEmpty.invisibleIf(!it.list.isNullOrEmpty())
                }, {
                    // The throwable's toString goes straight into the error toast.
                    ToastUtil.showError(it.toString())
                })
        )
    }

    inner class LuckyComposeAdapter(context: Context) : BaseAdapter<Gift>(context) {

        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_lucky_compose
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val gift = getItem(position) as Gift
            val activity = this@LuckyComposeActivity
            val item = holder.itemView
            GlideUtil.loadImage(item.context, item.findViewById(R.id.imgGift), gift.icon)
            // For example, a gift named Rose with count 3 shows as "RoseX3".
            item.findViewById<TextView>(R.id.txtGiftName).text = gift.name + "X" + gift.count
            // The type label collapses when type is null or empty.
            item.findViewById<TextView>(R.id.txtGiftType).goneIf(gift.type.isNullOrEmpty())
            item.findViewById<TextView>(R.id.txtGiftType).text = gift.type
            // Gifts without a compose recipe never show the compose marker
            item.findViewById<ImageView>(R.id.imgCanCompose).invisibleIf(gift.count < (gift.compose?.compose_count ?: 1000000000))
            item.setOnClickListener {
                // Only gifts with a compose recipe open the alert; the rest get an info toast
                // saying this gift can't be composed yet.
                gift.compose?.let {
                    val alert = LuckyComposeAlertView(item.context)
                    alert.gift = gift
                    alert.compose = it
                    // Inside this block, it is the list the alert passes back, not the recipe; it
                    // replaces every item in the grid.
                    alert.setDoneBlock {
                        (activity.recyclerView.adapter as LuckyComposeAdapter).replace(it)
                    }
                    alert.show(decorContentView(activity))
                } ?: ToastUtil.showInfo("当前礼物暂无法合成")
            }
        }
    }

}
