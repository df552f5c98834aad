/*
 * Shows a pending update as an AlertDialog on the given activity, titled with the entity's
 * versionName and using updateContent as its message.
 */
package com.quadabex.fellow.helper.update

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.xuexiang.xupdate.entity.PromptEntity
import com.xuexiang.xupdate.entity.UpdateEntity
import com.xuexiang.xupdate.proxy.IUpdatePrompter
import com.xuexiang.xupdate.proxy.IUpdateProxy

class CustomUpdatePrompter(var activity: FragmentActivity) : IUpdatePrompter {

    override fun showPrompt(updateEntity: UpdateEntity, updateProxy: IUpdateProxy, promptEntity: PromptEntity) {
        // The dialog stays cancelable, so Back or an outside tap dismisses it just as Cancel does.
        AlertDialog.Builder(activity)
            .setTitle(updateEntity.versionName)
            .setMessage(updateEntity.updateContent)
            .setPositiveButton("立即升级") { _, _ ->
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
