package com.quadabex.fellow.ui.circle

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner

/**
 * Observes while [owner] is active and passes on only non-null values.
 */
fun <T> LiveData<T>.observeNotNull(owner: LifecycleOwner, observer: (T & Any) -> Unit) {
    observe(owner) {
        if (it != null) observer(it)
    }
}
