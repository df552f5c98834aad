/*
 * Builds a bottom sheet dialog for a live room where the user sets up a red packet of one of three
 * kinds: gift, diamond or "比伴币" money, each on its own ViewPager page. Each page is a lazily built
 * TypedStreamCreatePacketView. It keeps its own selection state and validates it. It then builds a
 * request map and hands it to the dialog's createPacket. createPacket adds the room fields and
 * calls the API behind a progress dialog. On success it closes the dialog and refreshes the
 * wallet. showInputText is a shared popup editor the pages use for the count, the passphrase and
 * the amount fields.
 */
package com.quadabex.fellow.ui.live.dialog

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import com.jakewharton.rxbinding2.widget.RxTextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.RedBagConfig
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.redbag.ChatRoomRedBagRulesDialog
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.dialog_room_redbag.view.*
import kotlinx.android.synthetic.main.layout_stream_create_packet.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import kotlin.math.min

/**
 * Both constructor values are read later by the inner page views. config.tips and
 * config.message_packet shape every page. room.id is sent with every request.
 */
class ChatRoomRedBagDialog(
    val room: Room,
    val config: RedBagConfig
) : ChatRoomBaseViewDialog() {

    /**
     * The three page views are lazy and held here, so the pager reuses the same instance whenever
     * a page is re-instantiated, and entered values survive page swaps. Each one forwards its
     * finished request map to the outer createPacket.
     */
    private val typedGiftView: TypedStreamCreatePacketView by lazy {
        TypedStreamCreatePacketView(context, EnumPacketType.Gift) { params ->
            createPacket(params)
        }
    }
    private val typedCoinView: TypedStreamCreatePacketView by lazy {
        TypedStreamCreatePacketView(context, EnumPacketType.Coin) { params ->
            createPacket(params)
        }
    }
    private val typedMoneyView: TypedStreamCreatePacketView by lazy {
        TypedStreamCreatePacketView(context, EnumPacketType.Money) { params ->
            createPacket(params)
        }
    }

    override fun initViews(context: Context) {
        super.initViews(context)

        // Drag-to-dismiss is switched off for this dialog.
        enableDragDismiss = false


        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_room_redbag, null)
        contentView.tabLayout.setupWithViewPager(contentView.viewPager)
        contentView.viewPager.adapter = PacketPagerAdapter()
        // Only page selection matters here. The other two callbacks are required by the interface
        // and left empty.
        contentView.viewPager.addOnPageChangeListener(object: androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Hides any open keyboard so it does not stay up over the newly selected page.
                KeyboardUtil.hideKeyboard(container)
            }

        })

        // The sheet height is the smaller of 600dp and three quarters of contentHeight. For
        // example, with contentHeight 1000px and density 3, 600dp is 1800px, so the height is
        // 750px.
        val params = RelativeLayout.LayoutParams(matchParent, min(600.dp, (contentHeight * 0.75).toInt()))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        container.addView(contentView, params)
    }


    /**
     * Opens an AlertDialog wrapping a single EditText. The text turns red while longer than
     * maxLength. completion receives the accepted text, or for numeric input the normalised
     * integer string.
     */
    fun showInputText(hint: String, title: String, text: String, isNumber: Boolean, maxLength: Int, completion: (String) -> Unit) {
        val editText = EditText(context)
        editText.background = null
        editText.setPadding(25.dp, 10.dp, 25.dp, 0)
        editText.textColor = Color.BLACK
        editText.textSize = 16f
        editText.hint = hint
        editText.setText(text)
        if (isNumber) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT
        }

        // This only recolours the text as a warning. It does not block typing beyond maxLength;
        // the length check happens on confirm.
        RxTextView.textChanges(editText).skipInitialValue().subscribe {
            if (it.length > maxLength) {
                editText.textColor = Color.RED
            } else {
                editText.textColor = Color.BLACK
            }
        }

        // 稍微延迟弹出键盘
        editText.postDelayed({
            KeyboardUtil.showKeyboard(editText)
        }, 100L)

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val s = editText.text.toString()
                // Over-long input shows a toast and skips completion, so the caller's field keeps
                // its old value.
                if (s.length > maxLength) {
                    ToastUtil.showInfo("最大不能超过${maxLength}个字")
                    return@setPositiveButton
                }
                if (isNumber) {
                    // Numbers are re-rendered through Int, so "007" becomes "7". Ten digits that
                    // pass the length check but exceed Int range, such as "9999999999", parse to
                    // null and yield "".
                    val count = s.toIntOrNull()
                    if (count == null) {
                        completion("")
                    } else {
                        completion(count.toString())
                    }
                } else {
                    completion(s)
                }
            }
            .setNegativeButton("取消", null)
            .create()

        dialog.show()
    }

    /**
     * Adds obj_from and obj_id to the page's map in place, then posts it. The progress dialog is
     * dismissed in doFinally, so it closes on both success and error.
     */
    fun createPacket(params: MutableMap<String, Any?>) {
        params["obj_from"] = EnumPacketFrom.Live.value
        params["obj_id"] = room.id
        val dialog = ProgressDialogBuilder.build(context)
        dialog.show()
        ApiService
            .api
            .createPacket(params)
            .compose(RxSchedulers.ioMapMain())
            .doFinally {
                dialog.dismiss()
            }
            .subscribe({

                showToast("红包发起成功")
                dismissAnimated()
                // Refreshes the wallet cache after a successful send, so balances reflect what was
                // spent.
                CacheManager.refreshWallet()
            }, {
                (it as? NetworkException)?.let { e ->
                    if (e.code == ServerCode.NEEDS_DIAMOND.code) {
                        RechargeActivity.start(context, 1)
                    }
                }

                ToastUtil.showError(it.toString())
            })
    }

    /**
     * Serves exactly three pages. Positions 0 and 1 map to gift and diamond; any other position
     * maps to money, both for titles and for views.
     */
    inner class PacketPagerAdapter: PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun getCount(): Int = 3

        override fun getPageTitle(position: Int): CharSequence? = when(position) {
            0 -> "礼物红包"
            1 -> "钻石红包"
            else -> "比伴币红包"
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = when(position) {
                0 -> {
                    typedGiftView
                }
                1 -> {
                    typedCoinView
                }
                else -> {
                    typedMoneyView
                }
            }
            // The view added here is the cached lazy instance, and destroyItem removes that same
            // instance. This is why isViewFromObject can compare by identity.
            container.addView(view, ViewGroup.LayoutParams(matchParent, matchParent))
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    /**
     * One creation form per packet type. The fields below hold what the user has picked.
     * getTotalCoins, the validation in createPacket and realSend all read from these fields rather
     * than from the widgets.
     */
    inner class TypedStreamCreatePacketView(
        ctx: Context,
        private val type: EnumPacketType,
        val createFunc: (MutableMap<String, Any?>) -> Unit
    ) : FrameLayout(ctx) {

        /**
         * Set to the first task by configTasks during init, so realSend's non-null assertion holds
         * once construction finishes.
         */
        private var selectTask: EnumPacketTask? = null
        private var selectCoins = 0
        private var selectCount = 0
        private var selectCoinType: EnumPacketCoinType? = null
        /**
         * True only when the chosen gift came from the user's package. In that case the payment
         * confirmation is skipped, and use_gift_box is sent.
         */
        private var selectGiftFromPackage = false
        private var selectGift: Gift? = null

        init {

            LayoutInflater.from(context).inflate(R.layout.layout_stream_create_packet, this)

            tvTip.text = Html.fromHtml(config.tips + "<font color='#FF455B'><b>红包规则说明</b></font>")
            tvTip.setOnClickListener {
                ChatRoomRedBagRulesDialog(config).show(context)
            }

            // The message task is offered only when the config enables it. Follow is always
            // offered and is always first, so it is the default.
            if (config.message_packet) {
                configTasks(listOf(EnumPacketTask.Follow, EnumPacketTask.Message))
            } else {
                configTasks(listOf(EnumPacketTask.Follow))
            }

            layoutCount.onClick {
                showInputText(
                    editCount.hint.toString(),
                    "红包个数",
                    editCount.text.toString(),
                    true,
                    10
                ) {
                    // The popup returns "" for unparseable input, which resets selectCount to 0
                    // and makes createPacket ask for a count.
                    editCount.text = it
                    selectCount = it.toIntOrNull() ?: 0
                    refreshTotalBalance()
                }
            }

            layoutMessage.onClick {
                showInputText("口令不能超过16个字", "输入口令", editMessage.text.toString(), false, 16) {
                    editMessage.text = it
                }
            }

            layoutCoin.onClick {
                // Writing editCoin here fires the TextWatcher added in configCoin, and that
                // watcher is what updates selectCoins. Gift pages hide layoutCoin and attach no
                // watcher.
                showInputText("填写${getCoinName()}数量", "${getCoinName()}金额", editCoin.text.toString(), true, 10) {
                    editCoin.text = it
                }
            }

            // configCoin calls setSelectCoinType(Equal), so selectCoinType stays null only on the
            // gift page. The total and request logic never reads it there.
            if (type == EnumPacketType.Gift) {
                configGift()
            } else {
                configCoin()
            }

            refreshTotalBalance()

            btnCreate.setOnClickListener {
                createPacket()
            }

        }

        fun isMoney(): Boolean{
            return type == EnumPacketType.Money
        }

        fun getCoinName(): String = if (isMoney()) "比伴币" else "钻石"

        /**
         * Switches between lucky and equal split. In lucky mode the entered amount is the packet
         * total; in equal mode it is the amount per packet. Only the labels and the total change.
         */
        private fun setSelectCoinType(type: EnumPacketCoinType) {
            selectCoinType = type
            txtCoinUnit.text = if (isMoney()) "币" else "钻"
            txtCoinUnit2.text = txtCoinUnit.text
            editCoin.hint = if (isMoney()) "填写比伴币数" else "填写钻石数"
            if (selectCoinType == EnumPacketCoinType.Luck) {
                tvCoinTitle.text = "红包总金额"
                imgLuck.visible()
                tvCoinType.text = Html.fromHtml("当前为拼手气红包，<font color='#FF455B'><b>改为等额红包</b></font>")
            } else {
                tvCoinTitle.text = "单个红包金额"
                imgLuck.gone()
                tvCoinType.text = Html.fromHtml("当前为等额红包，<font color='#FF455B'><b>改为拼手气红包</b></font>")
            }
            refreshTotalBalance()
        }

        private fun setSelectTask(task: EnumPacketTask) {
            selectTask = task
            // Every child of layoutTasks is a PacketTaskView added by configTasks, which is what
            // makes the cast hold. Exactly one view ends up selected.
            layoutTasks.children.forEach {
                (it as PacketTaskView).isSelected = it.task == task
            }
            // The passphrase row is shown for every task except Follow.
            if (task == EnumPacketTask.Follow) {
                layoutMessage.gone()
            } else {
                layoutMessage.visible()
            }
        }

        fun setSelectGift(gift: Gift?) {
            selectGift = gift
            if (gift == null) {
                tvSelectGift.text = "请选择礼物"
                imgSelectGift.gone()
            } else {
                tvSelectGift.text = gift.name
                imgSelectGift.visible()
                GlideUtil.loadImage(context, imgSelectGift, gift.icon)
            }
            refreshTotalBalance()
        }

        private fun configGift() {
            layoutGift.visible()
            layoutCoin.gone()
            tvCoinType.gone()
            tvGiftBalanceTip.visible()
            btnCreate.text = "塞礼物进红包"
            // Records the picked gift and where it came from. A package gift caps the count: if
            // the current count exceeds what remains, for example 5 entered with 3 left, the count
            // is cleared back to 0.
            viewGiftPicker.onSelectGift = {
                setSelectGift(it.gift)
                selectGiftFromPackage = it.fromPackage
                if (it.fromPackage) {
                    val count = it.gift.count
                    editCount.hint = "填写个数（包裹剩余${count}个）"
                    if (selectCount > count) {
                        selectCount = 0
                        editCount.text = ""
                        refreshTotalBalance()
                    }
                }
                viewGiftPicker.gone()
            }
            layoutGiftRemain.setOnClickListener {
                // Passes whether the picker is currently visible to goneIf, so repeated taps on
                // this row change its visibility based on that state.
                viewGiftPicker.goneIf(viewGiftPicker.visibility == View.VISIBLE)
            }
        }

        internal fun refreshTotalBalance() {
            tvTotal.text = getTotalCoins().toString()
        }

        /**
         * Gift: count × gift gold, for example 3 × 50 = 150. Lucky: the entered total as is, for
         * example 20. Equal: count × per-packet amount, for example 5 × 20 = 100.
         */
        private fun getTotalCoins(): Int {
            return if (type == EnumPacketType.Gift) {
                selectCount * (selectGift?.gold ?: 0)
            } else if (selectCoinType == EnumPacketCoinType.Luck) {
                selectCoins
            } else {
                selectCount * selectCoins
            }
        }

        /**
         * Repeats the product in Long, because the Int product in getTotalCoins can overflow. For
         * example, 100000 × 30000 = 3,000,000,000, which exceeds 2,147,483,647, so the send is
         * refused. Lucky totals are a single parsed Int and need no check.
         */
        private fun isTotalInIntRange(): Boolean {
            if (type != EnumPacketType.Gift && selectCoinType == EnumPacketCoinType.Luck) return true
            val perBag = if (type == EnumPacketType.Gift) (selectGift?.gold ?: 0) else selectCoins
            return selectCount.toLong() * perBag <= Int.MAX_VALUE
        }

        private fun configCoin() {
            layoutGift.gone()
            layoutCoin.visible()
            tvCoinType.visible()
            tvGiftBalanceTip.gone()
            btnCreate.text = "塞${getCoinName()}进红包"
            tvCoinType.setOnClickListener {
                setSelectCoinType(if (selectCoinType == EnumPacketCoinType.Equal) EnumPacketCoinType.Luck else EnumPacketCoinType.Equal)
            }
            setSelectCoinType(EnumPacketCoinType.Equal)
            editCoin.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // A leading zero clears the field, which re-enters this watcher with empty
                    // text. Both passes leave selectCoins at 0. Text that does not parse also
                    // gives 0.
                    selectCoins = if (s.isNullOrEmpty()) {
                        0
                    } else if (s.startsWith("0")) {
                        editCoin.text = ""
                        0
                    } else {
                        s.toString().toIntOrNull() ?: 0
                    }
                    refreshTotalBalance()
                }
            })
        }

        /**
         * Checks run in order: count, then gift or amount, then total range. Only the first
         * failure is toasted.
         */
        private fun createPacket() {
            if (selectCount == 0) {
                showToast("请输入红包个数")
                return
            }
            if (type == EnumPacketType.Gift) {
                if (selectGift == null) {
                    showToast("请选择红包礼物")
                    return
                }
            } else {
                if (selectCoins == 0) {
                    showToast("请输入${getCoinName()}数")
                    return
                }
            }
            if (!isTotalInIntRange()) {
                showToast("红包总金额过大")
                return
            }
            // The confirmation is skipped once the user has picked "do not remind again", or when
            // the gift comes from the package. The title shows getTotalCoins together with the
            // coin name.
            if (CacheManager.getPacketSendCheck() || selectGiftFromPackage) {
                realSend()
            } else {
                AlertDialog.Builder(context)
                    .setTitle("本次消费你需要支付${getTotalCoins()}${getCoinName()}\n确认支付吗？")
                    .setItems(arrayOf("确认，以后不再提醒", "确认，每次消费提醒", "取消"), {_, index ->
                        if (index == 0) {
                            // Item 0 stores the preference and sends. Item 1 sends this time only.
                            // Item 2 cancels.
                            CacheManager.setPacketSendCheck(true)
                        }
                        if (index == 0 || index == 1) {
                            realSend()
                        }
                    })
                    .show()
            }

        }

        private fun realSend() {
            val params = mutableMapOf<String, Any?>()
            params["type"] = type.value
            params["task"] = selectTask!!.value

            if (selectTask == EnumPacketTask.Message) {
                // A blank passphrase, after trimming, falls back to a fixed default message, so
                // the Message task always sends a non-empty msg.
                params["task_kw"] = mapOf("msg" to editMessage.text.trim().toString().let {
                    if (it.isEmpty()) {
                        "我爱主播"
                    } else {
                        it
                    }
                })
            }

            // The total goes under total_coin for diamonds and total_money for money, along with
            // the split mode. Gift packets instead send the gift id and the package flag.
            if (type == EnumPacketType.Coin) {
                params["total_coin"] = getTotalCoins()
                params["coin_type"] = selectCoinType!!.value
            } else if (type == EnumPacketType.Money) {
                params["total_money"] = getTotalCoins()
                params["coin_type"] = selectCoinType!!.value
            } else {
                params["gift_id"] = selectGift?.id
                params["use_gift_box"] = selectGiftFromPackage
            }

            params["total_count"] = selectCount

            createFunc(params)
        }

        private fun configTasks(tasks: List<EnumPacketTask>) {
            // Each task tile is a third of the screen width minus 40dp. For example, on a 1080px
            // screen at density 3 that is (1080 − 120) / 3 = 320px. Every tile after the first
            // gets a 10dp left gap.
            val taskWidth = (context.screenWidth() - 40.dp) / 3
            tasks.forEachIndexed { index, task ->
                layoutTasks.addView(PacketTaskView(context).apply {
                    this.task = task
                    setOnClickListener {
                        setSelectTask(task)
                    }
                }, LinearLayout.LayoutParams(taskWidth, 60.dp).apply {
                    leftMargin = if (index == 0) 0 else 10.dp
                })

            }
            setSelectTask(tasks[0])
        }
    }
}
