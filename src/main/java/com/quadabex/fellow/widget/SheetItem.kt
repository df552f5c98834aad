/*
 * Holds one sheet entry: its title, a disabled flag that defaults to false, and the action to run
 * when it is clicked.
 */
package com.quadabex.fellow.widget

class SheetItem(var title: String, var disable: Boolean = false, var click: () -> Unit)
