/*
 * Follows activity lifecycle callbacks to count activities that are started but not yet stopped,
 * and uses that count to decide whether the app is in front. It also keeps weak references to the
 * latest activity and to the MainActivity instance. When the count rises from zero to one,
 * UniversalNotification.onAppResumed runs 200 ms later.
 */
package com.quadabex.fellow.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.universal.UniversalNotification

import java.lang.ref.WeakReference

object ActivityManager: Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped: A started (1), B started (2), A stopped (1) still counts as in front.
     */
    var pages: Int = 0
        set(value) {
            field = value
            Log.d("ActivityManager", "page:" + value)
        }
    /**
     * Set on create, start and resume but not cleared on destroy, so get() may return a finished
     * activity until it is collected.
     */
    var topRef: WeakReference<Activity> = WeakReference(null)
    var mainRef: WeakReference<MainActivity> = WeakReference(null)
    fun isAppFront(): Boolean {
        return pages > 0
    }
    override fun onActivityStarted(activity: Activity) {
        topRef = WeakReference(activity)
        pages += 1
        // Only the zero-to-one step fires, so switching between the app's own activities does not.
        if (pages == 1) {
            Handler().postDelayed({
                UniversalNotification.onAppResumed()
            }, 200)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            mainRef = WeakReference(null)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        pages -= 1
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        topRef = WeakReference(activity)
        if (activity is MainActivity) {
            mainRef = WeakReference(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        topRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
}
