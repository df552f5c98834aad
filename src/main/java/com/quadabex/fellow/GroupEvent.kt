/*
 * Defines a closed set of group events; each subtype passes its id up as the shared groupId, so
 * handlers can match on subtype.
 */
package com.quadabex.fellow

import com.quadabex.fellow.model.DataGroup

sealed class GroupEvent(var groupId: String) {
    data class OnGroupDissolve(var id: String) : GroupEvent(id)
    data class OnGroupInvoke(var id: String) : GroupEvent(id)
    data class OnGroupQuit(var id: String) : GroupEvent(id)
    data class OnGroupUpdate(var id: String, var group: DataGroup) : GroupEvent(id)

}
