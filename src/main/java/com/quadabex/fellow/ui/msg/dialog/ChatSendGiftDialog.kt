/*
 * Shows a bottom-anchored chat dialog for sending a gift to one member of a group. It shows either
 * the chosen recipient or a prompt to pick one. The combo view reports each send as
 * SendGiftParams, and sendGift posts them to the API. On success it refreshes the cached wallet
 * and deducts package gifts locally. Requests are tracked in one CompositeDisposable, which is
 * cleared when the dialog is dismissed.
 */
package com.quadabex.fellow.ui.msg.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.api.ServerCode
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.NimGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.Wallet
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.group.dialog.GroupMemberPickerDialog
import com.quadabex.fellow.ui.live.views.GiftsViewRequestEntry
import com.quadabex.fellow.ui.live.views.SendGiftParams
import com.quadabex.fellow.ui.me.wallet.RechargeActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.dialog_send_user_gift.view.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 聊天中打开的礼物窗口，可以送给群里面的其他成员
 */
class ChatSendGiftDialog(var user: User?, var group: NimGroup?): BasePresentViewDialog() {

    /**
     * Assigned in initViews, so chooseUser, reloadUser and sendGift must only run after initViews.
     */
    private lateinit var contentView: View
    /**
     * Disposed in dismissAnimated; RxJava disposes anything added after that at once, so the
     * dialog instance is single-use for requests.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun initViews(context: Context) {
        super.initViews(context)
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.dialog_send_user_gift, null)

        view.comboView.onSendGift = {
            sendGift(it)
        }

        view.comboView.onShouldDismissDialog = {
            dismissAnimated()
        }

        // Both the empty prompt and the recipient row open the picker, so the recipient can be
        // changed after one is chosen.
        view.viewChooseUser.onClick {
            chooseUser()
        }

        view.viewToUser.onClick {
            chooseUser()
        }

        contentView = view

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // With wrapContent height, this pins the panel to the bottom of the base container.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        container.addView(contentView, params)

        // Sets the initial recipient state and package entry, whether or not a user was passed in.
        reloadUser()
    }

    private fun chooseUser() {
        // Without a group there are no members to pick from, so a null user stays null.
        if(group == null) return

        // A group with a null id is queried with an empty string.
        val dialog = GroupMemberPickerDialog(group!!.id?: "")
        dialog.onPickUser = { user: User ->
            this.user = user
            reloadUser()
        }
        dialog.show(context)
    }

    private fun reloadUser() {

        // Rebuilt on every recipient change, e.g. user id 42 in group "g1" gives ([42], null,
        // "g1"); no user gives an empty list.
        contentView.comboView.packageEntry = GiftsViewRequestEntry(
                if (user != null) arrayListOf(user!!.id) else arrayListOf(),
                null, group?.id)

        if (user != null) {
            GlideUtil.loadAvatar(contentView.context, contentView.imgAvatar, user!!.avatar, user!!.gender)
            contentView.txtName.text = user!!.remark()

            contentView.viewToUser.visible()
            contentView.viewChooseUser.gone()
        } else {
            contentView.viewToUser.gone()
            contentView.viewChooseUser.visible()
        }
    }

    private fun sendGift(params: SendGiftParams) {

        // Sending without a recipient shows a hint and opens the picker instead of calling the
        // API.
        if (user == null) {
            ToastUtil.showInfo("请选择送礼对象")
            chooseUser()
            return
        }

        val progressDialog = ProgressDialogBuilder.build(context)
        progressDialog.show()

        // group_id falls back to an empty string when there is no group.
        val call = ApiService.api
                .userSendGift(params.gift.id, mapOf(
                        "user_id" to user!!.id,
                        "count" to params.count,
                        "from_box" to params.fromPackage,
                        "pandora_effect" to params.pandoraEffect,
                        "group_id" to (group?.id?: "")))
        // doFinally closes the progress dialog on success, on error, and on disposal during
        // dismissal.
        compositeDisposable.add(
        call.compose(RxSchedulers.ioMapMain())
                .doFinally { progressDialog.dismiss() }
                .subscribe({ wallet: Wallet? ->


                    if (wallet != null){
                        CacheManager.onWalletUpdate(wallet)
                    }

                    dismissAnimated()

                    // Only gifts taken from the package lower the local package count, by the sent
                    // count.
                    if (params.fromPackage) {
                        contentView.comboView.consumePackageGift(params.gift, params.count)
                    }

                }, { throwable ->

                    if (throwable is NetworkException && throwable.code == ServerCode.NEEDS_DIAMOND.code) {
                        // For the diamond shortfall code, the recharge screen opens; the error
                        // toast below is shown in every failure branch.
                        RechargeActivity.start(context, 1)
                    } else if (throwable is NetworkException && throwable.code == ServerCode.NEEDS_PACKAGE.code) {
                        // 背包礼物不足时不做额外处理
                    }

                    ToastUtil.showError(throwable.toString())

                }
                ))
    }

    override fun dismissAnimated(completion: (() -> Unit)?) {
        super.dismissAnimated(completion)

        // Runs after the base dismissal and cancels any in-flight send, so its callbacks never
        // run.
        compositeDisposable.dispose()
    }
}
