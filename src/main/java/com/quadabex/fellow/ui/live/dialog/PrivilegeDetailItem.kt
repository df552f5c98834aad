/*
 * Plain holder for a privilege entry's background, title, description and unlocked flag.
 */
package com.quadabex.fellow.ui.live.dialog

class PrivilegeDetailItem(val bg: String, val title: String, val desc: String, val unlocked: Boolean)
