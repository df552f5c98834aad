/*
 * Tracks a recording's status and elapsed seconds for observers. startRecorder sets the status and
 * starts a per-second ticker on the main thread, and stopRecorder or onCleared ends it.
 */
package com.quadabex.fellow.ui.service

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class RecorderViewModel : ViewModel() {
    var recorderStatusLiveData = MutableLiveData(0) //0:ready  1:start 2:stop
    var disposable : Disposable? = null
    var durationLiveData = MutableLiveData(0)

    fun startRecorder(){
        recorderStatusLiveData.value = RecorderFragment.RecorderStatus.RECORDER_ING
        // Disposing any earlier ticker first stops a repeated start from leaving two timers
        // writing durationLiveData.
        disposable?.dispose()

        // interval emits 0 after the first second, then 1, 2 and so on, and take ends it after
        // MAX_DURATION items, so the last value is MAX_DURATION - 1.
        disposable = Observable.interval(1,TimeUnit.SECONDS)
            .take(RecorderFragment.MAX_DURATION.toLong())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                durationLiveData.value = it.toInt()
            }


    }

    fun stopRecorder(){
        recorderStatusLiveData.value = RecorderFragment.RecorderStatus.RECORDER_SUCCESS
        disposable?.dispose()
    }

    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }

}
