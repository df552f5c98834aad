/*
 * Holds a possibly null value; isEmpty reports whether it is null.
 */
package com.quadabex.fellow.rx

class Optional<M>(val optional: M) {

    fun isEmpty() = optional == null

    fun get() = optional
}
