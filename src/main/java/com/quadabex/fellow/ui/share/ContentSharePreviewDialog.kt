/*
 * A dialog that previews sharing a link to one group or to a list of users and collects an
 * optional message. initViews picks the title and avatars from group or users, fills the link card
 * and wires the buttons. Pressing done calls share, which merges requestData with the message and
 * target ids, posts it, and invokes onShareComplete on success.
 */
package com.quadabex.fellow.ui.share

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BasePresentViewDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserLink
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.dialog_share_preview.view.*

import org.jetbrains.anko.wrapContent

class ContentSharePreviewDialog(
	val users: List<User>,
	val group: DataGroup?,
	val link: UserLink,
	/**
	 * API 请求参数
	 */
	val requestData: Map<String, Any?>
) : BasePresentViewDialog() {

	var onShareComplete: (() -> Unit)? = null

	override fun initViews(context: Context) {
		super.initViews(context)

		val itemView = LayoutInflater.from(context).inflate(R.layout.dialog_share_preview, null)
		// A non-null group takes priority over users. For example, three users and no group give
		// the plural title with no name shown, while zero or one user shows the first user's
		// remark, which is null when the list is empty.
		if (group != null) {
			itemView.txtShareTitle.text = "发送到群组"
			itemView.txtSingleUser.visible()
			itemView.txtSingleUser.text = group.name
		} else if (users.size > 1) {
			itemView.txtShareTitle.text = "发送给Ta们"
			itemView.txtSingleUser.gone()
		} else {
			itemView.txtShareTitle.text = "发送给"
			itemView.txtSingleUser.visible()
			itemView.txtSingleUser.text = users.firstOrNull()?.remark()
		}
		// A group gets one avatar; otherwise each user gets one. Every avatar is 40dp square with
		// a 12dp right margin.
		if (group != null) {
			val rivAvatar = RoundedImageView(context)
			rivAvatar.isOval = true
			GlideUtil.loadImage(context, rivAvatar, group.avatar, "mthumb")
			val avatarParams = LinearLayout.LayoutParams(40.dp, 40.dp)
			avatarParams.rightMargin = 12.dp
			rivAvatar.layoutParams = avatarParams
			itemView.shareUsers.addView(rivAvatar)
		} else {
			users.forEachIndexed { index, user ->
				val rivAvatar = RoundedImageView(context)
				rivAvatar.isOval = true
				GlideUtil.loadAvatar(context, rivAvatar, user.avatar, user.gender)
				val avatarParams = LinearLayout.LayoutParams(40.dp, 40.dp)
				avatarParams.rightMargin = 12.dp
				rivAvatar.layoutParams = avatarParams
				itemView.shareUsers.addView(rivAvatar)
			}
		}
		// Set hideButton first because the link setter immediately runs reload, which reads it.
		itemView.linkView.hideButton = true
		itemView.linkView.link = link
		itemView.btnCancel.onClick {
			dismissAnimated()
		}
		itemView.btnDone.onClick {
			share(itemView.txtInputMessage.text.toString())
		}
		container.addView(itemView, RelativeLayout.LayoutParams(wrapContent, wrapContent).also {
			it.addRule(RelativeLayout.CENTER_IN_PARENT)
		})
	}

	override fun onDismiss() {
		super.onDismiss()
		KeyboardUtil.hideKeyboard(container)
	}

	private fun share(text: String) {
		(context as? BaseActivity<*>)?.showLoadingDialog()
		val body = mutableMapOf<String, Any?>()
		// Copying leaves requestData unmodified, and the keys written below overwrite any
		// same-named keys from it.
		body.putAll(requestData)
		body["text"] = text
		// Only one target key is sent: share_group_id when group is set, otherwise user_ids.
		if (group != null) {
			body["share_group_id"] = group.id
		} else body["user_ids"] = users.map { it.id }

		// The loading dialog is shown and dismissed only when context is a BaseActivity. doFinally
		// dismisses it after either success or error.
		ApiService.api.shareContent(body)
				.compose(RxSchedulers.ioMapMain())
				.doFinally {
					(context as? BaseActivity<*>)?.dismissLoadingDialog()
				}
				.subscribe({
					// The callback runs before the success toast is shown.
					onShareComplete?.invoke()
					ToastUtil.showInfo("分享成功")
				}) {
					ToastUtil.showError(it.toString())
				}
	}

}
