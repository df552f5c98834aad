/*
 * Base for PK panels that drives per-second updates while attached to a window. A one-second
 * main-thread timer calls tick(false) each second and refreshTick at multiples of the star's
 * refresh_tick. Assigning pk calls tick(true), then reload with the previous value.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.widget.LinearLayout
import com.quadabex.fellow.model.RoomPK
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

open class RoomPKStarViewBase(context: Context) : LinearLayout(context) {
    private var tick: Disposable? = null

    var pk: RoomPK? = null
            set(value) {
                val old = field
                field = value
                tick(true)
                reload(old)
            }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        tick?.dispose()
        tick = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { l ->
                    tick(false)
                    // Refresh every refresh_tick seconds
                    pk?.star?.let {
                        // interval emits 0, 1, 2 and so on, one per second; with refresh_tick 5,
                        // refreshTick runs at l 5 and 10, about 6 and 11 seconds after attach, and
                        // never when refresh_tick is 0.
                        if (l > 0 && it.refresh_tick > 0 && (l % it.refresh_tick) == 0L) {
                            refreshTick()
                        }
                    }
                }

        tick(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        tick?.dispose()
    }

    open fun tick(fromReload: Boolean) {

    }

    open fun reload(oldValue: RoomPK?) {

    }

    open fun refreshTick() {

    }
}
