package com.quadabex.fellow.ui.group

import com.quadabex.fellow.model.DataGroup

/**
 * Gives every GroupOp method an empty body, so subclasses override only what they need.
 */
abstract class SimpleGroupOpListener: GroupOp {
    override fun update(updateGroup: DataGroup) {

    }

    override fun dissolve(id: String) {
    }

    override fun invoke(id: String) {
    }

    override fun quit(id: String) {
    }
}
