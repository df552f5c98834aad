package com.quadabex.fellow.ui.msg

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Receives the owner's start, stop and destroy events as forwarded by
 * AudioLifecycleObserverAdapter, each call passing that owner along.
 */
interface AudioLifecycleObserver : LifecycleObserver {
    fun onStart(owner: LifecycleOwner)
    fun onStop(owner: LifecycleOwner)
    fun onDestroy(owner: LifecycleOwner)
}
