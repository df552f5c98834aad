package com.quadabex.fellow.ui.msg

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

/**
 * Added to an owner's lifecycle, it turns the annotated ON_START, ON_STOP and ON_DESTROY events
 * into calls on the wrapped AudioLifecycleObserver. Each call passes the owner stored at
 * construction.
 */
class AudioLifecycleObserverAdapter(
    var mLifecycleOwner: LifecycleOwner,
    var observer: AudioLifecycleObserver
) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        observer.onStart(mLifecycleOwner)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        observer.onStop(mLifecycleOwner)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        observer.onDestroy(mLifecycleOwner)
    }
}
