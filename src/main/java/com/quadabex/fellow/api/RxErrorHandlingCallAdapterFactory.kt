/*
 * Gives Retrofit call adapters that build on RxJava2's adapter, which subscribes calls on the io
 * scheduler, and replace each error the resulting Observable emits with the throwable from
 * ErrorHandler.handleHttpException. get asks the delegate factory for an adapter and wraps it, and
 * the wrapper's adapt runs the delegate before it attaches the error mapping.
 */
package com.quadabex.fellow.api

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {

    companion object {
        fun create(): RxErrorHandlingCallAdapterFactory {
            return RxErrorHandlingCallAdapterFactory()
        }
    }

    /**
     * Built on the first get call and reused for every later return type.
     */
    private val _original by lazy {
        RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
    }

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        return RxCallAdapterWrapper<Any>(retrofit, _original.get(returnType, annotations, retrofit) as CallAdapter<Any, *>)
    }

    // Maps every error of the adapted observable through ErrorHandler
    private class RxCallAdapterWrapper<R: Any>(
        val _retrofit: Retrofit,
        val _wrappedCallAdapter: CallAdapter<R, *>
    ) : CallAdapter<R, Observable<R>> {
        /**
         * The stream still ends in an error: onErrorResumeNext only swaps the throwable, so
         * subscribers see the mapped one instead of the raw failure.
         */
        override fun adapt(call: Call<R>): Observable<R> {
            return (_wrappedCallAdapter
                .adapt(call) as Observable<R>)
                .onErrorResumeNext(Function { throwable: Throwable ->
                    Observable.error<R>(ErrorHandler.handleHttpException(throwable))
                })
        }

        /**
         * Reports the delegate's body type, so Retrofit picks the same converter it would use
         * without the wrapper.
         */
        override fun responseType() = _wrappedCallAdapter.responseType()
    }
}
