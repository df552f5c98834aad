// Stand-in for XUpdate 2.x (com.xuexiang.xupdate), not served: only the members this app calls.
package com.xuexiang.xupdate.entity

/**
 * How the update prompt looks; 0 leaves the theme color to the prompter.
 */
class PromptEntity {
    var themeColor: Int = 0
}
