/*
 * Builds the profile ("mine") screen. onCreateView inflates the layout and wires each row's tap to
 * an activity, a rules dialog, a router URI or a web share. bindViewModel then observes shared
 * LiveData from UnreadProvider and CacheManager, with this fragment as lifecycle owner, to fill in
 * the unread and order counts, the user header, an optional banner and the VIP expiry text. Click
 * wiring happens once, at inflation, while displayed data keeps refreshing whenever those sources
 * emit.
 */
package com.quadabex.fellow.ui.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.sankuai.waimai.router.Router
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.ui.me.follow.FollowFansActivity
import com.quadabex.fellow.ui.me.wallet.WalletActivity
import com.quadabex.fellow.ui.me.wallet.WealthLevelActivity
import com.quadabex.fellow.ui.order.MyOrdersActivity
import com.quadabex.fellow.ui.quickorder.SnatchOrderActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.setting.SettingActivity
import com.quadabex.fellow.ui.setting.VIPActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.ui.service.CreateServiceActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_mine.*
import kotlinx.android.synthetic.main.fragment_mine.view.*

class MineFragment : BaseFragment<NoViewModel>() {
    // Inside apply, the names resolve through the synthetic view extensions on the freshly
    // inflated root, since the fragment's own view isn't set until this returns.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(
        R.layout.fragment_mine,
        container,
        false
    ).apply {
        viewWallet.onClick { startActivity(Intent(requireContext(), WalletActivity::class.java)) }
        viewWealthLevel.onClick { startActivity(Intent(requireContext(), WealthLevelActivity::class.java)) }
        viewOrders.onClick { startActivity(Intent(requireContext(), MyOrdersActivity::class.java)) }
        create_service.onClick {
            // CreateServiceActivity is started only from the callback handed to agreeRules under
            // the "service" key, so creation goes through that dialog first.
            ContentRulesAlertDialog.agreeRules(context, "service") {
                startActivity(Intent(requireContext(), CreateServiceActivity::class.java))
            }
        }
        // With no cached user the tap does nothing.
        viewUser.onClick { CacheManager.getUser()?.run { UserDetailActivity.start(context, this) } }
        // The second argument picks the list to open: 0 here for follows, 1 below for fans.
        follow_layout.onClick { FollowFansActivity.start(requireContext(), 0) }
        fans_layout.onClick { FollowFansActivity.start(requireContext(), 1) }
        visited_layout.onClick { VisitHistoryActivity.start(requireContext(), "visited") }
        visited_by_layout.onClick { VisitHistoryActivity.start(requireContext(), "visited_by") }
        setting_layout.onClick { startActivity(Intent(requireContext(), SettingActivity::class.java)) }
        feedback_layout.onClick {
            // A non-null feedback URI from the cached config is opened through Router; a missing
            // config or feedback value falls back to FeedbackActivity.
            CacheManager.getConfig()?.feedback?.let { Router.startUri(context, it) } ?: FeedbackActivity.start(requireContext())
        }
        invite_layout.onClick {
            val web = UMWeb("http://m.shareapp.example/download")
            web.description = "猎心，淘你想要的服务"
            web.title = "分享一个超赞的应用：猎心"
            web.setThumb(UMImage(requireContext(), R.mipmap.ic_launcher))
            UMShare.shareWeb(requireActivity(), web)
        }
        snatch_order_layout.onClick { startActivity(Intent(context, SnatchOrderActivity::class.java)) }
        // The condition is true only when a config is cached and quick_order is exactly true; it
        // is read once, at inflation.
        snatch_order_layout.visibleIf(CacheManager.getConfig()?.quick_order == true)
        viewVip.setOnClickListener { VIPActivity.start(requireContext()) }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Held as LifecycleOwner so each observe call below binds to this fragment's lifecycle.
        val owner: LifecycleOwner = this
        UnreadProvider.instance.unreadData.observe(owner) {
            // Null emissions are skipped, leaving the last shown visit badge as it was.
            it ?: return@observe
            tv_new_visit.visibleIf(it.visit > 0)
            tv_new_visit.text = it.visit.toString()
        }
        UnreadProvider.instance.orderCounts.observe(owner) {
            txtOrderCount.text = it.count.toString()
            // A zero count hides both the number and the unread marker.
            txtOrderCount.goneIf(it.count == 0)
            viewOrderUnread.goneIf(it.count == 0)
        }
        CacheManager.userOb.observe(owner) { user ->
            user ?: return@observe
            txtName.text = user.nickname
            vUserTags.user = user
            vUserTags.showGender = false
            vUserID.user = user
            GlideUtil.loadAvatar(requireContext(), imgAvatar, user.avatar, user.gender, "mthumb")
            // Null counters display as 0.
            txtFansCount.text = (user.be_like_count ?: 0).toString()
            txtFollowCount.text = (user.like_count ?: 0).toString()
            txtViewCount.text = (user.be_visited_count ?: 0).toString()
            txtFootCount.text = (user.visit_count ?: 0).toString()
            user.decorateBadges(txtName, imgVip)
            user.share?.let { share ->
                imgBanner.visible()
                imgBanner.apply {
                    // Banner height keeps the share image's ratio across the screen width minus
                    // 40dp, e.g. 1080px wide at 3x density: (1080 − 120) / 2.0 = 480px.
                    layoutParams = layoutParams.apply { height = ((requireContext().screenWidth() - 40.dp) / share.ratio).toInt() }
                }
                GlideUtil.loadImage(requireContext(), imgBanner, share.image)
                imgBanner.setOnClickListener {
                    // share.link is captured per emission, so each new user value rebinds the tap
                    // target.
                    Router.startUri(requireContext(), share.link)
                }
            } ?: imgBanner.gone()
        }
        // A null wallet or null vip_expire falls through to the fixed prompt text instead of a
        // date.
        CacheManager.getWallet().observe(owner) { wallet ->
            wallet?.vip_expire?.let {
                txtVipExpire.text = it
            } ?: run {
                txtVipExpire.text = "去开通"
            }
        }
    }
}
