/*
 * Groups DataGroup lists by role; groupCount sums all three sizes on each read.
 */
package com.quadabex.fellow.model

class DataUserGroups (
    var creators: List<DataGroup>,
    var admins: List<DataGroup>,
    var members: List<DataGroup>
) {
    inline val groupCount: Int get() {
        return creators.size + admins.size + members.size
    }
}
