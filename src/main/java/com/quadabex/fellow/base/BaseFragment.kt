/*
 * Base fragment that builds its ViewModel from its generic type argument when its view is created,
 * registers it as a lifecycle observer, and passes loading-dialog calls on to a host BaseActivity.
 * onInitialVisible fires once per created view, on the first resume after it.
 */
package com.quadabex.fellow.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

open class BaseFragment<VM :BaseViewModel> : Fragment() {

    lateinit var viewModel: VM
        protected set
    private var isFirst: Boolean = true

    /**
     * Null when the host isn't a BaseActivity, so the dialog calls do nothing.
     */
    fun getBaseActivity() = activity as? BaseActivity<*>?

    fun showLoadingDialog(cancelable: Boolean = true) {
        getBaseActivity()?.showLoadingDialog(cancelable)
    }

    fun dismissLoadingDialog(delay: Long = 0L) {
        getBaseActivity()?.dismissLoadingDialog(delay)
    }

    fun toggleLoadingDialog(show: Boolean, cancelable: Boolean = false) {
        getBaseActivity()?.toggleLoadingDialog(show, cancelable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createViewModel()
        observeDefUIChange()
        // Reset on every view creation, so a recreated view triggers onInitialVisible again.
        isFirst = true
    }

    override fun onResume() {
        super.onResume()
        onVisible()
    }


    private fun onVisible() {
        // Goes on only while the lifecycle reads STARTED and isFirst is still set.
        if (lifecycle.currentState != Lifecycle.State.STARTED
            || !isFirst) {
            return
        }
        isFirst = false
        onInitialVisible()
    }

    open fun onInitialVisible() {
    }

    open fun createViewModel() {
        // Only the direct superclass is checked, unlike in BaseActivity.
        val type = javaClass.genericSuperclass
        if (type is ParameterizedType) {
            val argument = type.actualTypeArguments[0]
            val c = if (argument is Class<*>) argument as Class<VM>
                else BaseViewModel::class.java
            val vmKey = getViewModelKey()
            // A key keeps ViewModels of the same class apart within this fragment's store.
            // bindViewModel then runs before observeDefUIChange registers the observer.
            viewModel = (vmKey?.let { ViewModelProvider(this).get(vmKey, c) } ?: ViewModelProvider(this).get(c)) as VM
            bindViewModel()
        }
    }

    open fun getViewModelKey() : String? {
        return null
    }

    open fun bindViewModel() {
    }

    private fun observeDefUIChange()  {
        lifecycle.addObserver(viewModel)
    }
}
