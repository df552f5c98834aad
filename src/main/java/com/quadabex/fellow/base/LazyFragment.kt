/*
 * Fragment base that calls initialize once, on its first onResume instead of at creation.
 */
package com.quadabex.fellow.base

open class LazyFragment<VM:BaseViewModel>: BaseFragment<VM>() {
    var init = false
    override fun onResume() {
        super.onResume()
        if (!this.init) {
            this.initialize()
            this.init = true
        }
    }
    open fun initialize() {}
}
