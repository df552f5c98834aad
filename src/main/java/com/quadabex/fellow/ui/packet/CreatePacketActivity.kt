/*
 * Creates a packet for either a user or a group, one of which must arrive in the intent extras;
 * with neither, the screen closes at once. Three tabs switch which of three create panels is
 * visible and change the button text to match. A click asks the visible panel for a request map,
 * adds the target's kind and id, and may ask for confirmation before realSend posts it. realSend
 * shows a loading dialog while the request runs. On success it refreshes the cached wallet and
 * closes; on failure it shows a toast and may open recharge.
 */
package com.quadabex.fellow.ui.packet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.alibaba.security.common.utils.UIUtils
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.dialog.EnumPacketFrom
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.SubNavigator
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_create_packet.*

import net.lucode.hackware.magicindicator.FragmentContainerHelper

class CreatePacketActivity : BaseActivity<NoViewModel>() {
    companion object {
        /**
         * Each start overload sets only one of these two keys.
         */
        private const val EXTRA_USER = "extra_user"
        private const val EXTRA_GROUP = "extra_group"

        fun start(context: Context, user: User) {
            context.startActivity(Intent(context, CreatePacketActivity::class.java)
                    .putExtra(EXTRA_USER, user))
        }

        fun start(context: Context, group: DataGroup) {
            context.startActivity(Intent(context, CreatePacketActivity::class.java)
                    .putExtra(EXTRA_GROUP, group)
            )
        }
    }

    /**
     * Both are read once in onCreate; when both are present, user takes precedence in refreshing
     * panels and in building the request.
     */
    private var group: DataGroup? = null
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenStyle()
        setContentView(R.layout.activity_create_packet)

        // Push the title bar below the status bar
        layoutTitle.run {
            // The cast assumes the title bar's parent is a LinearLayout; any other parent throws a
            // ClassCastException here.
            layoutParams = (layoutParams as LinearLayout.LayoutParams)
                    .apply {
                        topMargin = UIUtils.getStatusBarHeight(this@CreatePacketActivity)
                    }
        }


        user = intent.getParcelableExtra(EXTRA_USER)
        group = intent.getParcelableExtra(EXTRA_GROUP)

        // The later group!! calls depend on this check: whenever user is null, group is known to
        // be set.
        if (user == null && group == null) {
            finish()
            return
        }

        btnBack.setOnClickListener { finish() }

        val fragmentContainerHelper = FragmentContainerHelper(indicator)
        indicator.navigator = SubNavigator(this, arrayListOf(
                "   钻石红包   ",
                "   礼物红包   ",
                "   比伴币红包   "),
                0,
                selectTextScale = 1.0f,
                defaultTextColor = 0x9DFFFFFF.toInt(),
                indicatorWidth = 45.dp,
                indicatorHeight = 3.dp,
                indicatorColor = -1,
                onChange = {
                    fragmentContainerHelper.handlePageSelected(it)
                    when (it) {
                        // Index 0 shows the coin panel, index 1 the gift panel, and any other
                        // index the money panel; each branch hides the other two, so one panel
                        // stays visible.
                        0 -> {
                            layoutCreateCoin.visible()
                            layoutCreateGift.gone()
                            layoutCreateMoney.gone()
                            btnCreate.text = "塞钻石进红包"
                        }
                        1 -> {
                            layoutCreateCoin.gone()
                            layoutCreateGift.visible()
                            layoutCreateMoney.gone()
                            btnCreate.text = "塞礼物进红包"
                        }
                        else -> {
                            layoutCreateCoin.gone()
                            layoutCreateGift.gone()
                            layoutCreateMoney.visible()
                            btnCreate.text = "塞比伴币进红包"
                        }
                    }
                    KeyboardUtil.hideKeyboard(indicator)
                })

        // Each panel is configured for its kind before it is given the target below.
        layoutCreateCoin.configCoin()
        layoutCreateGift.configGift()
        layoutCreateMoney.configMoney()

        arrayOf(layoutCreateCoin, layoutCreateGift, layoutCreateMoney).forEach {
            // Takes user when present and otherwise group, the same priority used when filling
            // obj_from and obj_id.
            user?.let(it::refreshUser) ?: group!!.let(it::refreshGroup)
        }


        btnCreate.setOnClickListener {
            // first throws NoSuchElementException if no panel is visible, so a panel must be
            // showing before the button can be pressed.
            val packetView = listOf(layoutCreateMoney, layoutCreateCoin, layoutCreateGift)
                    .first { it.visibility == View.VISIBLE }

            // A null result means the visible panel did not give a request, so nothing is sent.
            val result = packetView.checkCanCreate()
            if (result != null) {
                if (user != null) {
                    result["obj_from"] = EnumPacketFrom.User.value
                    result["obj_id"] = user!!.id
                } else {
                    result["obj_from"] = EnumPacketFrom.Group.value
                    result["obj_id"] = group!!.id
                }
                // Only the money panel uses its own currency label; the coin and gift panels share
                // the other one.
                val moneyName = if (layoutCreateMoney.visibility == View.VISIBLE) "比伴币" else "钻石"
                // The dialog is skipped when the user chose earlier not to be asked again, or when
                // the gift comes from their package.
                if (CacheManager.getPacketSendCheck() || packetView.selectGiftFromPackage) {
                    realSend(result)
                } else {
                    AlertDialog.Builder(this@CreatePacketActivity)
                            .setTitle("本次消费你需要支付${packetView.getTotalCoins()}$moneyName\n确认支付吗？")
                            .setItems(arrayOf("确认，以后不再提醒", "确认，每次消费提醒", "取消")) { dialog, choice ->
                                if (choice == 0) {
                                    // Choice 0 stores the skip flag, choices 0 and 1 both send,
                                    // and choice 2 closes the dialog without sending.
                                    CacheManager.setPacketSendCheck(true)
                                }
                                when (choice) {
                                    0, 1 -> realSend(result)
                                }
                            }.show()
                }
            }
        }


        // Sets the agreement line as HTML, with two links to service agreements shown in a
        // highlight colour.
        tvAgreement.setHtml("领取即同意<font color='#FEBA7C'>" +
                "<a href='http://www.app.example/redpacket/payment_service.html'>" +
                "《钱包用户协议》" +
                "</a></font>" +
                " <font color='#FEBA7C'>" +
                "<a href='http://www.app.example/redpacket/gift_service.html'>" +
                "《虚拟礼物协议》" +
                "</a></font>" +
                " <br>未领取的红包，将于72小时内原路退回")
    }

    private fun realSend(result: Map<String, Any?>) {
        showLoadingDialog()
        compositeDisposable.add(ApiService.api.createPacket(
                result)
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    // doFinally dismisses the loading dialog after both success and error.
                    dismissLoadingDialog()
                }
                .subscribe({
                    ToastUtil.showInfo("红包创建成功")
                    CacheManager.refreshWallet()
                    finish()
                }, {
                    // For NEEDS_DIAMOND the recharge screen opens with argument 1, and the error
                    // toast below still shows.
                    if (((it as? NetworkException)?.code == ServerCode.NEEDS_DIAMOND.code)) {
                        RechargeActivity.start(this, 1)
                    }
                    ToastUtil.showError(it.toString())
                }))
    }


}
