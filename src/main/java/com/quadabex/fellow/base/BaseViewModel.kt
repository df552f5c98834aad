/*
 * Base view model whose CompositeDisposable is disposed in onCleared, ending all subscriptions
 * added to it.
 */
package com.quadabex.fellow.base

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

open class BaseViewModel: ViewModel(), LifecycleObserver {
    val disposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        disposable.dispose()
    }
}
