/*
 * Shows one user's gift wall: a header with their avatar and nickname, and two tabs, each backed
 * by a GiftWallListFragment. If a gift id is passed in, that gift's info is fetched once and a
 * share or send dialog is opened. The activity registers with EventBus in onCreate and unregisters
 * in onDestroy. Between those calls, OnActiveWallGift events for this user play a gift animation
 * in viewGiftHUD.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.google.android.material.tabs.TabLayoutMediator
import com.quadabex.fellow.OnActiveWallGift
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.ui.wealth.dialog.GiftWallSendDialog
import com.quadabex.fellow.ui.wealth.dialog.GiftWallShareDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_gift_wall.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GiftWallActivity: BaseActivity<NoViewModel>() {

    companion object {
        /**
         * A null giftId is stored as an empty string in onCreate, which skips the gift lookup.
         */
        fun start(context: Context, user: User, giftId: String? = null) {
            context.startActivity(Intent(context, GiftWallActivity::class.java).putExtra("user", user).putExtra("giftId", giftId))
        }
    }

    lateinit var user: User
    var giftId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This throws if the activity is launched without a "user" extra; start always supplies
        // one.
        user = intent.getParcelableExtra("user")!!
        giftId = intent.getStringExtra("giftId") ?: ""

        setContentView(R.layout.activity_gift_wall)

        EventBus.getDefault().register(this)

        viewGiftHUD.svgaImageView = svgaView
        viewGiftHUD.vapView = vapView
        viewGiftHUD.cellShowsReceiver = false

        // The rank entry appears only on the viewer's own wall.
        iv_rank.visibleIf(user.isMine())
        iv_rank.setOnClickListener { startActivity(Intent(this, WealthGuardRankActivity::class.java)) }
        iv_rule.setOnClickListener { NobleRuleActivity.start(this, "gift_wall_rank") }
        btn_active_rank.setOnClickListener { startActivity(Intent(this, ActiveGiftRankActivity::class.java)) }

        // Thin translucent white rounded border around the frame
        frame.background = GradientDrawable().apply {
            setStroke(1.dp, 0x33FFFFFF)
            cornerRadius = 7f.dp.toFloat()
        }

        iv_avatar.onClick { UserDetailActivity.start(this, user) }
        tv_nickname.onClick { UserDetailActivity.start(this, user) }
        GlideUtil.loadAvatar(this, iv_avatar, user.avatar, user.gender, "mthumb")
        tv_nickname.text = user.nickname

        viewPager2.adapter = GiftWallPagerAdapter(this)
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = arrayOf("已点亮", "未点亮")[position]
        }.attach()

        // On the viewer's own wall, the share dialog opens only for a gift that is not yet active.
        // On another user's wall, the send dialog always opens. The empty error consumer keeps
        // RxJava from treating a failure as unhandled.
        if (giftId.isNotEmpty()) {
            ApiService.api.userGiftInfo(user.id, giftId)
                .compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .toastError()
                .subscribe({
                    if (user.isMine()) {
                        if (!it.isActive) {
                            GiftWallShareDialog.newInstance(it.gift)
                                .show(this)
                        }
                    } else {
                        GiftWallSendDialog.newInstance(it, user).show(this)
                    }
                }, {})
        }
    }

    /**
     * monthRank is zero-based and -1 means unranked. For example, 0 shows "1" and 99 shows "100",
     * while 100 or -1 shows "100+".
     */
    fun updateGiftInfo(giftCount: Int, monthRank: Int) {
        tv_gift_count.text = giftCount.toString()
        tv_month_rank.text = if (monthRank < 100 && monthRank != -1) "${monthRank + 1}" else "100+"
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSendWallGift(event: OnActiveWallGift) {
        // Events for other users are ignored, so only the wall being viewed animates.
        if (event.user.id != user.id) return
        viewGiftHUD.addGift(event.activeGift.gift)
        // When the event's count is exactly 1, the pager jumps to the first tab.
        if (event.activeGift.count == 1) viewPager2.currentItem = 0
    }

    inner class GiftWallPagerAdapter(fragmentActivity: FragmentActivity):
        FragmentStateAdapter(fragmentActivity)
    {
        override fun getItemCount() = 2

        /**
         * Position 0 passes true and position 1 passes false, in the same order as the two tab
         * labels.
         */
        override fun createFragment(position: Int) = GiftWallListFragment(position == 0, user)
    }

}
