package com.quadabex.fellow.rx

/**
 * start() for actions that take no parameter.
 */
fun <T> RequestAction<Unit, T>.start() = start(Unit)
