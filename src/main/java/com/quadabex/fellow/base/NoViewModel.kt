/*
 * Concrete BaseViewModel that adds no members of its own.
 */
package com.quadabex.fellow.base

class NoViewModel: BaseViewModel()
