/*
 * Extension helpers for RxJava Observables: moving observation to the Android main thread, showing
 * a loading dialog for the life of a subscription, toasting errors, and re-emitting a
 * BehaviorSubject's current value.
 */
package com.quadabex.fellow.ext

import android.content.Context
import android.content.ContextWrapper
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * 在主线程观察
 */
fun <T> Observable<T>.onMain() = observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.showHUD(context: Context): Observable<T> {
    // Finds a BaseActivity in the context itself or one wrapper level down; if none is found, the
    // dialog calls are skipped.
    val activity =
        (if (context is BaseActivity<*>) context else (context as? ContextWrapper)?.baseContext as? BaseActivity<*>)
    return doOnSubscribe {
        activity?.showLoadingDialog()
    }.doFinally {
        activity?.dismissLoadingDialog()
    }
}

fun <T> Observable<T>.toastError() = doOnError {
    ToastUtil.showError(it.toString())
}

fun <T> Observable<T>.streamError() = doOnError {
    ToastUtil.showStream(
        BBApplication.instance,
        it.toString()
    )
}

fun <T> BehaviorSubject<T>.reload() {
    // Does nothing while the subject holds no value.
    value?.let { onNext(it) }
}
