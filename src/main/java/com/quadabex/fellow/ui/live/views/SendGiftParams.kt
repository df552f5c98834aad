/*
 * Bundles a gift with its count, plus two flags that default to not from the package and effect
 * on.
 */
package com.quadabex.fellow.ui.live.views

import com.quadabex.fellow.model.Gift

data class SendGiftParams(val gift: Gift,
                          val count: Int,
                          val fromPackage: Boolean = false,
                          val pandoraEffect: Boolean = true)
