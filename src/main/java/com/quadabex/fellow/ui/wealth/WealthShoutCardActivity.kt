/*
 * Shows the shout card passed in the launch intent, lets the user submit a message for it, and
 * lets them use it once its status allows. onCreate reads the card and calls reload, which copies
 * the card's fields into the views. submit replaces the card with the one the server returns and
 * reloads, so the screen follows the latest server state. send asks the server to use the card
 * and, on success, closes the screen and posts an OnPackageChange event.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.quadabex.fellow.OnPackageChange
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.DataShoutCard
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.htmltextview.HtmlTextView

import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_wealth_shout_card.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.textColorResource

class WealthShoutCardActivity : BaseActivity<NoViewModel>() {


    companion object {

        /**
         * The card travels as a parcelable under the key "card", which onCreate reads back.
         */
        fun start(context: Context, shoutCard: DataShoutCard) {
            context.startActivity(
                Intent(context, WealthShoutCardActivity::class.java)
                    .putExtra("card", shoutCard)
            )
        }
    }

    /**
     * Set in onCreate before the first reload, then replaced by each successful submit.
     */
    private lateinit var card: DataShoutCard
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_shout_card)
        // The !! makes onCreate throw if the activity was started without the "card" extra, as
        // start always supplies it.
        card = intent.getParcelableExtra("card")!!
        tvTitle.text = "喊话卡特权"
        reload()
        btnSubmit.onClick {
            submit()
        }
        btnSend.onClick {
            send()
        }
    }

    private fun send() {
        val hashMap = mapOf(
            "item_type" to card.item_type,
            "item_id" to card.id,
            "user_id" to ""
        )
        // Errors are shown by toastError; the empty error handler keeps RxJava from raising an
        // unhandled-error exception.
        compositeDisposable.add(
            ApiService.api.wealthCardUse(hashMap).compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .toastError()
                .subscribe({
                    ToastUtil.showInfo(it.info)
                    // The package change event is posted after finish, so listeners refresh once
                    // this screen is closing.
                    finish()
                    EventBus.getDefault().post(OnPackageChange())
                }, {

                })
        )
    }

    private fun submit() {
        compositeDisposable.add(
            ApiService.api.submitShoutCard(
                mapOf(
                    "msg" to editContent.text.toString(),
                    "item_id" to card.id
                )
            ).compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .toastError()
                .subscribe({
                    // The server's reply is the updated card, so the message, count and review
                    // status shown all come from it.
                    card = it
                    reload()
                    if (!it.success_msg.isNullOrEmpty()) {
                        ToastUtil.showInfo(it.success_msg)
                    }
                }, {

                })
        )
    }

    private fun reload() {
        // Preview of the card, drawn inside the included item view
        itemShoutCard.apply {
            // The level badge is hidden when demo_level is 0.
            findViewById<TextView>(R.id.txtLevel).text = "${card.demo_level}"
            findViewById<TextView>(R.id.txtLevel).background = User.levelBg(card.demo_level, 7f.dp)
            findViewById<HtmlTextView>(R.id.txtContent).setHtml(card.demo_text)
            findViewById<TextView>(R.id.txtLevel).goneIf(card.demo_level == 0)
        }
        txtDesc.text = card.demo_desc
        GlideUtil.loadImage(this, imgCard, card.icon)
        txtCount.text = "${card.count}"
        editContent.setText(card.msg)
        txtReview.text = card.status_txt
        // Status 1 or 3 shows the review text in the error color, and any other status uses the
        // main color.
        txtReview.textColorResource =
            when (card.status) {
                2 -> R.color.mainColor
                1, 3 -> R.color.errorText
                else -> R.color.mainColor
            }
        // Only status 2 enables sending; for example, status 1 shows the review text in the error
        // color with the send button disabled.
        btnSend.isEnabled = card.status == 2
    }
}
