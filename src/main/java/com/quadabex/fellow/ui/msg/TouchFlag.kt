/*
 * Names three touch states: none, long press, and release-cancel.
 */
package com.quadabex.fellow.ui.msg

enum class TouchFlag {
    none, longPress, releaseCancel
}
