/*
 * Follows or unfollows a user through the API while a progress dialog is shown, and can ask for
 * confirmation before an unfollow. On success it updates the live room's like state when that
 * room's user is the target, then calls complete with the new state. Errors are shown as a toast.
 */
package com.quadabex.fellow.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.onUpdateUserLike
import io.reactivex.disposables.Disposable

object FollowUtil {
    fun followUser(context: Context, user: User, like: Boolean, alertCancel: Boolean = false, checkLivingUser: Boolean = false, complete: ((like: Boolean) -> Unit)? = null) {
        // Wrapping the request in a lambda lets it run either right away or from the dialog's
        // confirm button.
        val block: () -> Disposable = {
            val dialog = ProgressDialogBuilder.build(context).apply {
                show()
            }
            ApiService.api.followUser(user.id, mapOf("like" to like))
                    .compose(RxSchedulers.ioMapMain())
                    .doFinally { dialog.dismiss() }
                    .subscribe({
                        if (checkLivingUser && LiveCenter.currentRoomSession?.user == user) {
                            LiveCenter.onUpdateUserLike(like)
                        }
                        complete?.invoke(like)
                    }) { e ->
                        ToastUtil.showError(e.toString())
                    }
        }
        if (!like && alertCancel) {
            AlertDialog.Builder(context).setTitle("提示")
                    .setMessage("是否取消关注 ${user.remark()}")
                    .setPositiveButton("取消关注") { _, _ -> block() }
                    .setNegativeButton("取消", null)
                    .show()
        } else {
            block()
        }
    }
}
