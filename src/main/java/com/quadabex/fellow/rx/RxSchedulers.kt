/*
 * ObservableTransformers for compose. They move subscription to the io scheduler and delivery to
 * the Android main thread. They unwrap ResBody responses into their data, hold a stream back for a
 * minimum time, and record subscriptions in a CompositeDisposable.
 */
package com.quadabex.fellow.rx

import com.quadabex.fellow.model.ResBody
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object RxSchedulers {

    fun <T> ioMain(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun <T> ioMapMain(): ObservableTransformer<ResBody<T>, T> {
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(Schedulers.io())
                .map {
                    // A nonzero code becomes a RuntimeException with the body's message and ends
                    // the stream through onError; a success body with null data fails the same way
                    // through !!.
                    if (it.code != 0) throw RuntimeException(it.message)
                    it.data!!
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * zip pairs each item with a single delayed item, so the first arrives no earlier than
     * duration ms after subscription and later items are dropped; e.g. a reply at 200 ms with
     * duration 500 arrives at 500 ms. delay runs on the computation scheduler.
     */
    fun <T> persist(duration: Long): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.zipWith(Observable.just("").delay(duration, TimeUnit.MILLISECONDS), BiFunction { t: T, _: String ->
                t
            })
        }
    }

    /**
     * Same unwrapping as ioMapMain, but on whatever thread upstream delivers.
     */
    fun <T> map(): ObservableTransformer<ResBody<T>, T> {
        return ObservableTransformer { upstream ->
            upstream.map {
                if (it.code != 0) throw  RuntimeException(it.message)
                it.data!!
            }
        }
    }

    fun <T> addObservableToCompositeDisposable(compositeDisposable: CompositeDisposable): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream
                .doOnSubscribe { disposable ->
                    compositeDisposable.add(disposable)
                }
        }
    }
}
