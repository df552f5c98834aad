/*
 * Runs a request Observable built from a parameter and exposes its progress, result and failure as
 * LiveData. start subscribes and moves loading, data, error and complete as the stream emits.
 * configUI, or configUIFragment from a Fragment, ties a BaseActivity's loading dialog and an error
 * toast to those values.
 */
package com.quadabex.fellow.rx

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class RequestAction<R, T>(val executor: (R) -> Observable<T>,
                               val disposable: CompositeDisposable?) {
    open var loading = MutableLiveData<Boolean>(false)
    open var error = MutableLiveData<Throwable?>(null)
    open var data = MutableLiveData<T?>(null)
    var toastError = false
    open var complete = MutableLiveData(false)

    fun start(param: R) {
        // A start while loading is true is dropped, not queued; onNext, onError or onComplete
        // clears loading again.
        if (loading.value == true) return
        // The callbacks set LiveData through value, which must run on the main thread, so the
        // executor's Observable should deliver there, as RxSchedulers.ioMain does.
        executor(param)
                .subscribe(object : Observer<T> {
                    override fun onComplete() {
                        loading.value = false
                        complete.value = true
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Clearing that container disposes the request; with a null container the
                        // subscription is not tracked.
                        disposable?.add(d)
                        loading.value = true
                    }

                    override fun onNext(t: T) {
                        data.value = t
                        // loading falls after the first item, so later items of a longer stream
                        // arrive while loading is false and another start can begin.
                        loading.value = false
                    }

                    override fun onError(e: Throwable) {
                        error.value = e
                        loading.value = false
                        if (toastError) {
                            ToastUtil.showError(e.toString())
                        }
                    }
                })
    }

    fun configUIFragment(fragment: Fragment, showLoading: Boolean = true, toastError: Boolean = true) {
        // requireContext throws when the fragment is detached; a context that is not a
        // BaseActivity configures nothing.
        val activity = fragment.requireContext() as? BaseActivity<*>
        activity?.let { configUI(it, showLoading, toastError) }
    }

    fun <VM : BaseViewModel> configUI(activity: BaseActivity<VM>, showLoading: Boolean = true, showError: Boolean = true) {
        if (showLoading) {
            loading.observe(activity) {
                activity.toggleLoadingDialog(it)
            }
        }
        if (showError) {
            error.observe(activity) {
                if (it != null) {
                    ToastUtil.showError(it.toString())
                }
            }
        }
    }
}

fun RequestAction<Unit, *>.start() {
    this.start(Unit)
}
