/*
 * Shows a bottom-aligned card for a gift package item and, when the use button is tapped, sends a
 * card-use request to the server. The gift and target user come from the fragment arguments set by
 * newInstance, are read in initViews, and are later used by send when building the request.
 * Optional overlay icons are added above the card. A successful request shows the server's info
 * message, dismisses the dialog, posts OnPackageChange on EventBus and then calls onUsed.
 */
package com.quadabex.fellow.ui.wealth.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.quadabex.fellow.OnPackageChange
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.dialog_package_card_use.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.text.SimpleDateFormat
import java.util.Date

class GiftPackageCardUseDialog : BasePresentDialog() {

    /**
     * Set from the arguments in initViews; send reads it, so send only works after initViews has
     * run.
     */
    lateinit var gift: Gift
    var userId: String? = null

    /**
     * Called last on a successful use, after the dialog is dismissed and OnPackageChange is
     * posted.
     */
    var onUsed: (() -> Unit)? = null

    override fun initViews() {
        super.initViews()

        // The !! throws if the dialog was built without a "gift" argument, so create it through
        // newInstance.
        gift = requireArguments().getParcelable<Gift>("gift")!!
        userId = requireArguments().getString("userId")

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_package_card_use, null)

        GlideUtil.loadImage(view.context, view.imgCard, gift.icon)

        gift.overlay?.tops?.takeIf { it.isNotEmpty() }?.let { tops ->
            tops.forEach { lay ->
                val imgIcon = ImageView(view.context)
                // A missing size entry becomes 0 dp: for example, size [24] gives a 24 dp wide
                // icon that is 0 dp tall.
                imgIcon.layoutParams = LinearLayout.LayoutParams((lay.size.getOrNull(0) ?: 0).dp, (lay.size.getOrNull(1)
                        ?: 0).dp).also {
                    it.marginStart = lay.margin.dp
                }
                GlideUtil.loadImage(view.context, imgIcon, lay.icon)
                view.topIcons.addView(imgIcon)
            }
            // top_align 1 centers the icon row and 2 pushes it to the end; any other value,
            // including null, aligns it to the start.
            view.topIcons.gravity = when (gift.overlay?.top_align) {
                1 -> Gravity.CENTER
                2 -> Gravity.END
                else -> Gravity.START
            }
        }

        view.txtTitle.text = gift.name
        view.txtDesc.text = gift.item?.desc
        gift.item?.expire_at?.let {
            // expire_at is read as a double, truncated to whole seconds and multiplied by 1000 for
            // Date; for example, 90.7 becomes 90 and then 90000 ms. The non-letter characters in
            // the pattern are printed as they stand.
            SimpleDateFormat("MM/dd HH:mm到期").format(Date(it.toDouble().toLong() * 1000L)).also { exp ->
                view.txtExpire.text = exp
            }
        } ?: run {
            // Without an expiry time the field is cleared rather than left with the layout's text.
            view.txtExpire.text = null
        }

        view.btnUse.onClick(::send)

        container.addView(view, RelativeLayout.LayoutParams(matchParent, wrapContent).also {
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
    }

    private fun send() {
        // If the gift has no item, tapping the button does nothing.
        gift.item?.let { card ->
            // Ask for confirmation unless the card explicitly disables the prompt
            if (card.prompt != false) {
                AlertDialog.Builder(requireContext())
                        .setTitle("确定要使用${gift.name}吗?")
                        .setMessage(gift.item?.desc)
                        .setPositiveButton("确定") { _, _ ->
                            ApiService.api.wealthCardUse(mapOf(
                                    "item_type" to card.item_type,
                                    "item_id" to card.id,
                                    "user_id" to (userId ?: "")
                            )).compose(RxSchedulers.ioMapMain())
                                    .showHUD(requireContext())
                                    .toastError()
                                    .subscribe(Consumer { resp ->
                                        ToastUtil.showInfo(resp.info)
                                        // On success the order is: info toast, dismissal,
                                        // package-change event, then the onUsed callback. The
                                        // empty error handler stops a failed request from reaching
                                        // RxJava's default error handler, and the dialog stays
                                        // open.
                                        dismissAnimated()
                                        EventBus.getDefault().post(OnPackageChange())

                                        onUsed?.invoke()
                                    }, {})
                        }
                        .setNegativeButton("取消", null)
                        .show()
            } else {
                // This sends the same request as the confirmed path; a null userId is sent as an
                // empty string.
                ApiService.api.wealthCardUse(mapOf(
                        "item_type" to card.item_type,
                        "item_id" to card.id,
                        "user_id" to (userId ?: "")
                )).compose(RxSchedulers.ioMapMain())
                        .showHUD(requireContext())
                        .toastError()
                        .subscribe(Consumer { resp ->
                            ToastUtil.showInfo(resp.info)
                            dismissAnimated()
                            EventBus.getDefault().post(OnPackageChange())

                            onUsed?.invoke()
                        }, {})
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogWithNavigation
    }

    companion object {
        /**
         * Values go into the fragment arguments so they survive recreation; initViews reads them
         * back under the same keys.
         */
        fun newInstance(gift: Gift, userId: String?): GiftPackageCardUseDialog {
            return GiftPackageCardUseDialog().also {
                it.arguments = Bundle().also { args ->
                    args.putParcelable("gift", gift)
                    args.putString("userId", userId)

                }
            }
        }
    }
}
