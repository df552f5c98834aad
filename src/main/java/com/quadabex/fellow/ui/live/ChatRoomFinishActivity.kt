/*
 * Shows a summary screen for a finished chat room and offers sharing it. start passes a RoomFinish
 * under the "room" extra, and onCreate reads it back before initViews fills the views. initViews
 * shows the stats with 0 for missing numbers, adds one inflated row per rank, and sets
 * share-button visibility from the app ID strings. It wires the share clicks only when a web share
 * object can be built. The RTM logout runs last, after the summary is populated.
 */
package com.quadabex.fellow.ui.live

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.umeng.socialize.bean.SHARE_MEDIA
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.formatDuration
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.RoomFinish
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_chat_room_finish.*
import kotlinx.android.synthetic.main.item_room_finish_income.view.*

class ChatRoomFinishActivity : BaseActivity<NoViewModel>() {
    companion object {
        /**
         * The extra key "room" must match the one onCreate reads with getParcelableExtra.
         */
        fun start(context: Context, roomFinish: RoomFinish) {
            val intent = Intent(context, ChatRoomFinishActivity::class.java)
            intent.putExtra("room", roomFinish)
            context.startActivity(intent)
        }
    }
    // Assigned in onCreate before initViews reads it; touching it earlier throws.
    private lateinit var roomFinish: RoomFinish

    override fun getFullScreen() = true

    // Lets lambdas pass the activity as a Context without relying on what this means inside them.
    private fun self() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room_finish)
        // The !! throws if the activity was launched without a "room" extra, for example not
        // through start.
        roomFinish = intent.getParcelableExtra("room")!!
        initViews()
        LiveCenter.logoutRtm()
    }

    private fun initViews() {
        btnClose.onClick { finish() }
        loadAvatar(this, imgAvatar, roomFinish.user?.avatar, roomFinish.user?.gender)
        txtName.text = roomFinish.user?.nickname
        txtFm.text = "FM:${roomFinish.fm}"
        // duration is multiplied by 1000 before formatDuration, so 90 becomes 90000L; null counts
        // as 0.
        txtDuration.text = "直播时长 ${((roomFinish.duration?:0) * 1000L).formatDuration()}"
        txtIncome.text = "${roomFinish.income ?: 0}"
        txtVisitCount.text = "${roomFinish.visit_count ?: 0}"
        txtMsgCount.text = "${roomFinish.message_count ?: 0}"
        txtNewFans.text = "${roomFinish.new_fans ?: 0}"
        // Shown when ranks is null or empty.
        txtNoRank.goneIf(!roomFinish.ranks.isNullOrEmpty())
        // Rows keep list order and are numbered from 1, so the first rank shows "1".
        roomFinish.ranks?.forEachIndexed { index, rank ->
            val rankView = LayoutInflater.from(self()).inflate(R.layout.item_room_finish_income, null)
            rankView.txtScore.text = "${rank.score}"
            rankView.txtIndex.text = "${index + 1}"
            rankView.txtName.text = rank.user.nickname
            loadAvatar(rankView.context, rankView.imgAvatar, rank.user.avatar, rank.user.gender)
            viewRanks.addView(rankView)
        }
        // A share button shows only when its app ID string is non-empty; the WeChat ID controls
        // both circle and chat, and the QQ ID controls QQ and Zone.
        btnCircle.visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        btnWechat.visibleIf("YOUR_WECHAT_APP_ID".isNotEmpty())
        btnQQ.visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
        btnZone.visibleIf("YOUR_QQ_APP_ID".isNotEmpty())
        btnWeibo.visibleIf("YOUR_WEIBO_APP_KEY".isNotEmpty())
        // If share is null or umWeb returns null, the buttons get no click handler here even when
        // visible.
        roomFinish.share?.umWeb(self())?.let { web ->
            btnCircle.onClick {
                UMShare.shareWeb(self(), web, SHARE_MEDIA.WEIXIN_CIRCLE)
            }
            btnWechat.onClick {
                UMShare.shareWeb(self(), web, SHARE_MEDIA.WEIXIN)
            }
            btnWeibo.onClick {
                UMShare.shareWeb(self(), web, SHARE_MEDIA.SINA)
            }
            btnQQ.onClick {
                UMShare.shareWeb(self(), web, SHARE_MEDIA.QQ)
            }
            btnZone.onClick {
                UMShare.shareWeb(self(), web, SHARE_MEDIA.QZONE)
            }
        }
    }
}
