/*
 * Holds an integer type and a success flag, true unless given.
 */
package com.quadabex.fellow

class OnGiftsChanged(val type: Int, val isSuccess: Boolean = true) {
}
