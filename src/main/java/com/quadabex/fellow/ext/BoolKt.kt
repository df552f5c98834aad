/*
 * Runs a block only when the receiver is true or false.
 */
package com.quadabex.fellow.ext

inline fun Boolean.ifTrue(block: () -> Unit) {
    if (this) block()
}

inline fun Boolean.ifFalse(block: () -> Unit) {
    if (!this) block()
}
