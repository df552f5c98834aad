/*
 * Shows a packet screen built from a DataPacket that arrives as JSON in the launching Intent. It
 * offers three panels: a closed envelope with an open button, an expiry panel, and a result card
 * with a paged list of award records. reloadPacket picks the first panel. Opening calls the
 * openPacket API, then animates the envelope apart and springs the result card in. Award pages
 * from packetAwards all pass through showResult, which fills the gain display through refreshGain
 * and feeds the adapter. The shared `next` cursor decides whether a page replaces or extends the
 * list. waitingForOpen, together with which layout is visible, drives the right button and the
 * back behaviour.
 */
package com.quadabex.fellow.ui.packet

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.screenHeight
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.setScale
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.DataPacketAward
import com.quadabex.fellow.model.DataPacketAwardRecord
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.EnumPacketFrom
import com.quadabex.fellow.ui.live.dialog.EnumPacketStatus
import com.quadabex.fellow.ui.live.dialog.EnumPacketType
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_open_packet.*
import kotlinx.android.synthetic.main.item_packet_open_record.view.*
import org.jetbrains.anko.setTextColorResource

class OpenPacketActivity : BaseActivity<NoViewModel>() {

    /**
     * The packet extra is required: the `!!` throws if the activity is started without it, which
     * is why start() sets it. packet must be assigned before reloadPacket runs and before any row
     * binds, because both read the lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenStyle()
        setContentView(R.layout.activity_open_packet)

        val extra = intent.getStringExtra(EXTRA_PACKET)!!
        packet = GsonUtil.fromJson(extra, DataPacket::class.java)

        recyclerView.adapter = adapter
        btnBack.setOnClickListener {
            onBackPressed()
        }
        reloadPacket()
        // Agreement notice is set as HTML so the two bracketed titles render as coloured links.
        tvRule.setHtml("领取即同意<font color='#FEBA7C'>" +
                "<a href='http://www.packet-terms.example/redpacket/payment_service.html'>《钱包用户协议》</a>" +
                "</font> <font color='#FEBA7C'>" +
                "<a href='http://www.packet-terms.example/redpacket/gift_service.html'>《虚拟礼物协议》</a></font>")

        refreshLayout.setColorSchemeResources(R.color.colorPrimary)
        refreshLayout.setOnRefreshListener {
            // Pull-to-refresh clears the cursor first, so showResult treats the response as a
            // first page and replaces the list with setList instead of appending. doFinally stops
            // the spinner on both success and error.
            next = ""
            compositeDisposable.add(ApiService.api.packetAwards(packet.id, next)
                .compose(RxSchedulers.ioMapMain())
                .toastError()
                .doFinally {
                    refreshLayout.isRefreshing = false
                }
                .subscribe({
                    showResult(it)
                }, {}))
        }
    }

    /**
     * Group fetched on the first send-button tap for a group packet, kept so later taps open
     * CreatePacketActivity without another groupInfo request.
     */
    private var targetGroup: DataGroup? = null

    @SuppressLint("SetTextI18n")
    fun reloadPacket() {
        layoutOpen.invisible()
        if (packet.statusEnum == EnumPacketStatus.Expire) {
            layoutExpire.visible()
            return
        }

        // Joined, finished, or own user packet: go straight to the result page
        if (packet.is_join || packet.statusEnum == EnumPacketStatus.Success
            || (packet.fromEnum == EnumPacketFrom.User && packet.user.isMine())) {
            layoutResult.visible()
            showPacketInfo()
            refreshRightBtn()
            val awards = packet.award_list
            if (awards == null) {
                // next still holds its initial empty value here, so this request asks for the
                // first page and showResult replaces the list.
                compositeDisposable.add(ApiService.api.packetAwards(packet.id, next)
                    .compose(RxSchedulers.ioMapMain())
                    .toastError()
                    .subscribe({
                        showResult(it)
                    }, {}))
            } else {
                showResult(awards)
            }
            return
        }

        // Marks that the envelope has not been opened yet. refreshRightBtn and onBackPressed read
        // this to allow peeking at details and returning to the envelope.
        waitingForOpen = true
        layoutOpen.visible()
        refreshRightBtn()
        showOpenPacket()
    }

    /**
     * True from the moment the envelope is shown until openPacket succeeds.
     */
    private var waitingForOpen = false

    /**
     * Back only swaps panels while the user is viewing the result card through the details button
     * before opening. In every other state it falls through to the normal back behaviour.
     */
    override fun onBackPressed() {
        if (waitingForOpen && layoutResult.visibility == View.VISIBLE) {
            layoutResult.gone()
            layoutOpen.visible()
            refreshRightBtn()
            return
        }
        super.onBackPressed()
    }

    @SuppressLint("CheckResult")
    private fun refreshRightBtn() {

        if (canCheckDetail() && waitingForOpen && layoutOpen.visibility == View.VISIBLE) {
            btnRight.visible()
            btnRight.text = "查看详情"
            btnRight.setOnClickListener {
                compositeDisposable.add(ApiService.api.packetAwards(packet.id, next)
                    .compose(RxSchedulers.ioMapMain())
                    .showHUD(this)
                    .toastError()
                    .subscribe({
                        layoutOpen.gone()
                        layoutResult.visible()
                        refreshRightBtn()
                        showPacketInfo()
                        showResult(it)
                    }, {}))
            }
            return
        }

        if (layoutResult.visibility == View.VISIBLE) {
            btnRight.visible()
            btnRight.text = "发红包"
            btnRight.setOnClickListener {
                // Routes by origin; for packets of any other origin the tap does nothing.
                if (packet.fromEnum == EnumPacketFrom.Group) {
                    toCreateGroupPacket()
                } else if (packet.fromEnum == EnumPacketFrom.User) {
                    toCreateUserPacket()
                }
            }
        } else {
            btnRight.gone()
        }
    }

    /**
     * Reuses targetGroup when it is cached. Otherwise it loads the group by packet.obj_id, caches
     * it, then opens the create screen. A failed request only shows the error toast.
     */
    private fun toCreateGroupPacket() {
        val group = targetGroup
        if (group != null) {
            CreatePacketActivity.start(this, group)
            return
        }
        compositeDisposable.add(ApiService.api.groupInfo(packet.obj_id)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(this)
            .toastError()
            .subscribe({
                targetGroup = it
                CreatePacketActivity.start(this, it)
            }, {}))
    }

    private fun toCreateUserPacket() {
        CreatePacketActivity.start(this, packet.user)
    }

    @SuppressLint("SetTextI18n")
    private fun showOpenPacket() {
        btnOpen.setOnClickListener {
            // Disabled so a second tap cannot send another open request while one is in flight; it
            // is re-enabled only through showOpenPacket.
            btnOpen.isClickable = false
            openPacket()
        }
        iconProgress.clearAnimation()
        iconWord.clearAnimation()
        iconProgress.invisible()
        iconWord.visible()
        iconWord.setScale(1f)
        iconWord.alpha = 1f
        tvPacketName.text = when {
            packet.typeEnum == EnumPacketType.Coin && packet.fromEnum == EnumPacketFrom.Group -> {
                "${packet.total_coin}钻共${packet.total_count}个"
            }
            packet.typeEnum == EnumPacketType.Coin && packet.fromEnum == EnumPacketFrom.User -> {
                "${packet.total_coin}钻"
            }
            packet.typeEnum == EnumPacketType.Money && packet.fromEnum == EnumPacketFrom.Group -> {
                "${packet.total_money}比伴币共${packet.total_count}个"
            }
            packet.typeEnum == EnumPacketType.Money && packet.fromEnum == EnumPacketFrom.User -> {
                "${packet.total_money}比伴币"
            }
            packet.typeEnum == EnumPacketType.Gift && packet.fromEnum == EnumPacketFrom.Group -> {
                "价值${packet.total_coin}钻共${packet.total_count}份"
            }
            packet.typeEnum == EnumPacketType.Gift && packet.fromEnum == EnumPacketFrom.User -> {
                "价值${packet.total_coin}钻"
            }
            else -> {
                ""
            }
        }

        val type = packet.typeEnum
        tvFrom.text = "来自 ${packet.user.remark()}的${type?.title}红包"
        tvMessage.text = packet.msg ?: ""
    }

    /**
     * True only for group packets whose sender is the current user.
     */
    private fun canCheckDetail(): Boolean {
        if (packet.fromEnum == EnumPacketFrom.Group) {
            if (packet.user.isMine()) {
                return true
            }
        }
        return false
    }

    /**
     * Runs after a successful open. Over 700 ms, the open button and the top half fly up with an
     * anticipating overshoot, while the bottom half slides down by its own height. Meanwhile the
     * result card waits one screen height below, tilted -10 degrees. After the same 700 ms, a
     * spring pulls it into place.
     */
    private fun slideOpen() {
        layoutResult.visible()

        btnOpen.animate()
            .setDuration(700)
            .translationY(-(50.dp + layoutAnimTop.height.toFloat()))
            .alpha(0f)
            .setInterpolator(AnticipateInterpolator(2f))
            .start()

        layoutAnimTop.animate()
            .setDuration(700)
            .translationY(-layoutAnimTop.height.toFloat())
            .setInterpolator(AnticipateInterpolator(2f))
            .start()

        layoutAnimBottom.animate()
            .setDuration(700)
            .translationY(layoutAnimBottom.height.toFloat())
            .start()

        // Result card flies in from below the screen with a slight tilt
        val screenHeight = screenHeight()
        layoutResult.translationY = screenHeight.toFloat()
        layoutResult.rotation = -10f
        val spring = SpringSystem.create().createSpring()
        spring.setSpringConfig(SpringConfig.fromBouncinessAndSpeed(5.0, 6.0))
        spring.addListener(object : SimpleSpringListener() {
             override fun onSpringAtRest(spring: Spring?) {
                 super.onSpringAtRest(spring)
             }

            // The spring runs from 0 to 1, and both offsets scale with (1 - value). On a 2000 px
            // screen, a value of 0.5 puts the card 1000 px down and tilted -5 degrees; at 1 it
            // sits flat in place. Bounce values above 1 briefly lift it and tilt it the other way.
            override fun onSpringUpdate(spring: Spring?) {
                spring ?: return
                layoutResult.translationY = screenHeight * (1 - spring.currentValue).toFloat()
                layoutResult.rotation = -10f * (1 - spring.currentValue).toFloat()
            }
        })
        // The delay matches the 700 ms exit animations, so the card moves only once the envelope
        // halves have gone.
        layoutResult.postDelayed({
            spring.setEndValue(1.0)
        }, 700)
    }

    /**
     * Shrinks and fades the word icon while the progress icon grows in, then posts the open
     * request with the packet's sign. On success it clears waitingForOpen, refreshes the wallet,
     * marks the local packet joined and fills the result card before slideOpen. On any error it
     * resets the envelope through showOpenPacket so the user can try again.
     */
    private fun openPacket() {
        iconWord.alpha = 1f
        iconWord.setScale(1f)
        iconWord.animate()
            .setDuration(300)
            .scaleX(0.1f).scaleY(0.1f).alpha(0f)
            .setInterpolator(AnticipateInterpolator(4f))
            .start()

        iconProgress.visible()
        iconProgress.alpha = 0f
        iconProgress.setScale(1.5f)
        // Starts 100 ms into the 300 ms word shrink, so the two animations overlap.
        iconProgress.animate()
            .setStartDelay(100)
            .setDuration(300)
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()

        compositeDisposable.add(ApiService.api.openPacket(packet.id, mapOf("sign" to packet.sign, "money" to true))
            .compose(RxSchedulers.ioMapMain())
            .toastError()
            .subscribe({
                waitingForOpen = false
                CacheManager.refreshWallet()
                packet.is_join = true
                showPacketInfo()
                showResult(it)
                refreshRightBtn()
                slideOpen()
            }, {
                showOpenPacket()
            }))
    }

    /**
     * Fetches the page after the current cursor and appends it. A null or empty next from the
     * server turns load-more off; otherwise the module is told this page is done. A failed request
     * reports loadMoreFail to the module.
     */
    private fun loadMore() {
        compositeDisposable.add(ApiService.api.packetAwards(packet.id, next)
            .compose(RxSchedulers.ioMapMain())
            .toastError()
            .subscribe({
                adapter.addData(it.list)
                next = it.next ?: ""
                if (next.isEmpty()) {
                    adapter.loadMoreModule.isEnableLoadMore = false
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }, {
                adapter.loadMoreModule.loadMoreFail()
            }))
    }

    @SuppressLint("SetTextI18n")
    private fun showPacketInfo() {
        packet.user.run {
            GlideUtil.loadAvatar(this@OpenPacketActivity, imgResultAvatar, avatar, gender, "mthumb")
            tvResultFrom.text = "${this.remark()}的红包"
        }

        tvResultMessage.goneIf(packet.msg?.isEmpty() ?: true)
        tvResultMessage.text = packet.msg

        if (packet.typeEnum == EnumPacketType.Money) {
            tvResultDesc.text = "共${packet.total_count}个，总价值${packet.total_money}比伴币"
        } else {
            tvResultDesc.text = "共${packet.total_count}个，总价值${packet.total_coin}钻石"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showResult(awards: DataPacketAward) {
        if (packet.fromEnum == EnumPacketFrom.User) {
            if (!packet.user.isMine()) {
                layoutResultDesc.gone()
                recyclerView.gone()
            } else {
                tvResultReceive.text = if (awards.count == 0) "等待对方待领取" else "对方已领取"
                tvResultReceive.setTextColorResource(if (awards.count == 0) R.color.lightText else R.color.mainText)
                tvResultReceive.typeface = if (awards.count == 0) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                tvResultSave.gone()
            }
            // maxOf picks whichever total the packet's type fills. A coin packet with total_coin
            // 500 and total_money 0 shows 500.
            refreshGain(maxOf(packet.total_money, packet.total_coin))
        } else {
            tvResultReceive.text = if (awards.count == 0) "待领取" else "已领取${awards.count}个"
            val info = awards.info
            if (info == null || info.is_join) {
                tvResultSave.visible()
                // With info null, both amounts default to 0, so the gain shows 0.
                refreshGain(maxOf(awards.info?.award_coin ?: 0, awards.info?.award_money ?: 0))
            } else {
                tvResultSave.gone()
                if (packet.user.isMine()) {
                    refreshGain(maxOf(packet.total_money, packet.total_coin))
                } else {
                    tvResultCoinGain.visible()
                    imgResultGift.gone()
                    tvResultGiftGain.gone()
                    tvResultCoinGain.text = if (awards.count == packet.total_count) "抢光了" else "未参与"
                }
            }
        }

        // An empty cursor means this response is a first page (initial load, pull-to-refresh or
        // details button), so it replaces the list. Otherwise it is appended, and a null list
        // appends nothing. next is then taken from the response before load-more is decided.
        if (next.isEmpty()) {
            adapter.setList(awards.list)
        } else {
            adapter.addData(awards.list ?: arrayListOf())
        }
        next = awards.next ?: ""
        if (next.isEmpty()) {
            adapter.loadMoreModule.isEnableLoadMore = false
        } else {
            adapter.loadMoreModule.loadMoreComplete()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshGain(gainCount: Int) {
        when (packet.typeEnum) {
            EnumPacketType.Coin -> {
                val coinStr = gainCount.toString()
                tvResultCoinGain.text = SpannableString("${coinStr}钻").apply {
                    setSpan(AbsoluteSizeSpan(16.dp), coinStr.length, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                tvResultCoinGain.visible()
                imgResultGift.gone()
                tvResultGiftGain.gone()
                txtResultGiftCount.invisible()
                tvResultSave.setHtml("钻石已存入" +
                        "<font color='#FF344C'><a href='taowo://wallet/'> 我的钱包</a></font>")
            }
            EnumPacketType.Money -> {
                val coinStr = gainCount.toString()
                tvResultCoinGain.text = SpannableString("${coinStr}币").apply {
                    setSpan(AbsoluteSizeSpan(16.dp), coinStr.length, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                tvResultCoinGain.visible()
                imgResultGift.gone()
                tvResultGiftGain.gone()
                txtResultGiftCount.invisible()
                tvResultSave.setHtml("比伴币已存入" +
                        "<font color='#FF344C'><a href='taowo://wallet/'> 我的钱包</a></font>")
            }
            else -> {
                tvResultCoinGain.gone()
                imgResultGift.visible()
                tvResultGiftGain.visible()
                imgResultGift.background = 44.dp.btnBg(0xFFF5F5F5.toInt())
                txtResultGiftCount.text = "x${packet.total_count}"
                // Quantity badge appears only for one-to-one gift packets.
                txtResultGiftCount.visibleIf(packet.fromEnum == EnumPacketFrom.User)
                GlideUtil.loadImage(this, imgResultGift, packet.icon, "mthumb")
                val coinStr = " $gainCount "
                tvResultGiftGain.text = SpannableString("价值${coinStr}钻石").apply {
                    setSpan(AbsoluteSizeSpan(50.dp), 2, 2 + coinStr.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                tvResultSave.text = "礼物已发放至 包裹"
            }
        }
    }

    /**
     * Assigned in onCreate from the Intent JSON. Its is_join is changed locally after a successful
     * open. It is read by almost every method and by the adapter.
     */
    private lateinit var packet: DataPacket
    private val adapter = AwardAdapter()
    /**
     * Paging cursor shared by the initial fetch, pull-to-refresh, the details button and loadMore.
     * Sent empty, it requests the first page; empty after a response, it means no further pages.
     */
    private var next = ""

    /**
     * Property initializers and init blocks run in textual order, so adapter has to be declared
     * above this block. The listener only calls loadMore when triggered, so registering it during
     * construction never touches the lateinit packet.
     */
    init {
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
    }

    /**
     * Layout id 0 is passed because onCreateDefViewHolder inflates each row itself. The class is
     * inner so convert can read packet.
     */
    private inner class AwardAdapter : BaseQuickAdapter<DataPacketAwardRecord, BaseViewHolder>(0), LoadMoreModule {

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // Inflating with a null parent drops the root's XML layout params, so full width and a
            // fixed 78dp height are set here.
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_packet_open_record, null)
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 78.dp)
            return BaseViewHolder(itemView)
        }

        @SuppressLint("SetTextI18n")
        override fun convert(holder: BaseViewHolder, item: DataPacketAwardRecord) {
            val itemView = holder.itemView
            val user = item.user
            // The listener is set on each bind; it does nothing when the record has no user.
            itemView.imgAvatar.setOnClickListener {
                if (user != null) {
                    UserDetailActivity.start(itemView.context, user)
                }
            }
            GlideUtil.loadAvatar(itemView.context, itemView.imgAvatar, user?.avatar, user?.gender, "mthumb")
            itemView.tvName.text = user?.remark()
            // created_at is in seconds
            itemView.tvDesc.text = TimeUtil.fromNow(item.created_at.toLong() * 1000)
            if (packet.typeEnum == EnumPacketType.Gift) {
                itemView.tvGain.gone()
                itemView.imgBest.gone()
                itemView.imgGift.visible()
                GlideUtil.loadImage(itemView.context, itemView.imgGift, item.icon, "mthumb")
                itemView.txtResultGiftCount.visibleIf(packet.fromEnum == EnumPacketFrom.User)
                itemView.txtResultGiftCount.text = "x${packet.total_count}"
                if (itemView.txtResultGiftCount.visibility == View.VISIBLE) {
                    itemView.imgGift.background = 20.dp.btnBg(0xFFF5F5F5.toInt())
                }
            } else if (packet.typeEnum == EnumPacketType.Money) {
                itemView.tvGain.visible()
                itemView.tvGain.text = "${item.money}币"
                if (item.is_luck) {
                    itemView.tvGain.setTextColor(0xFFff344c.toInt())
                    itemView.imgBest.visible()
                } else {
                    itemView.tvGain.setTextColor(Color.BLACK)
                    itemView.imgBest.gone()
                }
                itemView.imgBest.visibleIf(item.is_luck)
            } else {
                itemView.tvGain.visible()
                itemView.tvGain.text = "${item.coin}钻"
                if (item.is_luck) {
                    itemView.tvGain.setTextColor(0xFFff344c.toInt())
                    itemView.imgBest.visible()
                } else {
                    itemView.tvGain.setTextColor(Color.BLACK)
                    itemView.imgBest.gone()
                }
                itemView.imgBest.visibleIf(item.is_luck)
            }
        }
    }

    companion object {

        private const val EXTRA_PACKET = "extra_packet"

        /**
         * Serializes the packet with GsonUtil into the EXTRA_PACKET extra, which onCreate parses
         * back into a DataPacket.
         */
        fun start(context: Context, packet: DataPacket) {
            context.startActivity(Intent(context, OpenPacketActivity::class.java).also {
                it.putExtra(EXTRA_PACKET, GsonUtil.toJson(packet))
            })
        }
    }
}
