/*
 * Holds a value and pushes each non-null assignment to two subjects; behaviorObserver also replays
 * the latest value to late subscribers.
 */
package com.quadabex.sm.rx

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class RxVariable<T>(value: T)  {
    val observer = PublishSubject.create<T>()
    val behaviorObserver = BehaviorSubject.create<T>()

    // Non-null values are pushed to both subjects
    var value: T = value
        set(value) {
            field = value
            if (value != null) {
                observer.onNext(value)
                behaviorObserver.onNext(value)
            }
        }

    init {
        // Runs the setter so the initial value is emitted too.
        this.value = value
    }

    fun get():T? = value
}
