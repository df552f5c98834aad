/*
 * Wraps RxPermissions so callers pass plain callbacks instead of subscribing. Each
 * requestPermission overload asks for all the given permissions at once and gets one combined
 * result. When granted, onGranted runs. Otherwise the rationale state for the same permissions is
 * queried, and onDenied receives it negated. isGranted only checks one permission and never
 * prompts.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions

object PermissionUtil {

    fun requestPermission(
        activity: FragmentActivity,
        permissions: Array<String>,
        onGranted: () -> Unit,
        onDenied: (shouldShowRational: Boolean) -> Unit
    ) {
        val rxPermissions = RxPermissions(activity)
        // The library emits one boolean for the whole vararg set, so a partial grant still goes to
        // the denied branch.
        rxPermissions.request(*permissions).subscribe { granted ->
            if (granted) {
                onGranted()
            } else {
                rxPermissions.shouldShowRequestPermissionRationale(activity, *permissions).subscribe {
                    // The flag passed on is the inverse of the library's rationale result.
                    onDenied(!it)
                }
            }
        }
    }

    fun requestPermission(
        fragment: Fragment,
        permissions: Array<String>,
        onGranted: () -> Unit,
        onDenied: (shouldShowRational: Boolean) -> Unit
    ) {
        val rxPermissions = RxPermissions(fragment)
        rxPermissions.request(*permissions).subscribe { granted ->
            if (granted) {
                onGranted()
            } else {
                // The rationale check needs an activity, so it is taken from the fragment.
                rxPermissions.shouldShowRequestPermissionRationale(fragment.activity, *permissions).subscribe {
                    onDenied(!it)
                }
            }
        }
    }

    fun isGranted(context: Context, permission: String): Boolean {

        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
