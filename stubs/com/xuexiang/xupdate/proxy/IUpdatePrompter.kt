// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.proxy

import com.xuexiang.xupdate.entity.PromptEntity
import com.xuexiang.xupdate.entity.UpdateEntity

/**
 * Shows a found update to the user.
 */
interface IUpdatePrompter {
    fun showPrompt(updateEntity: UpdateEntity, updateProxy: IUpdateProxy, promptEntity: PromptEntity)
}
