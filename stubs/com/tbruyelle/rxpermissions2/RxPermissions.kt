// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), not served: only the members this
// app calls. It asks the system for nothing: request() emits the current grant state.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions private constructor(private val contextProvider: () -> Context) {

    constructor(activity: FragmentActivity) : this({ activity })

    // The fragment's context is read at call time, since it may not be attached yet.
    constructor(fragment: Fragment) : this({ fragment.requireContext() })

    /** Emits true when every permission is granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        Observable.fromCallable { permissions.all { isGranted(it) } }

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(contextProvider(), permission) == PackageManager.PERMISSION_GRANTED

    /** Emits true when the system would show a rationale for every permission. */
    fun shouldShowRequestPermissionRationale(activity: Activity?, vararg permissions: String): Observable<Boolean> =
        Observable.fromCallable {
            activity != null && permissions.all { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        }
}
