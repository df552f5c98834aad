/*
 * Callback contract for group actions, keyed by group id or a DataGroup.
 */
package com.quadabex.fellow.ui.group

import com.quadabex.fellow.model.DataGroup

interface GroupOp {
    fun invoke(id: String)
    fun update(updateGroup: DataGroup)
    fun dissolve(id: String)
    fun quit(id: String)
}
