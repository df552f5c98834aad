/*
 * Gets one device location for a FragmentActivity and passes it to the caller's callback, the
 * shared locationLiveData and CacheManager. startLocation first settles permissions. It either
 * proceeds directly, shows a one-time explanation dialog whose state is kept in MMKV, or makes an
 * RxPermissions request. On API 29 and later it then checks the gps provider, and finally
 * requestLocation asks the network provider for a single update.
 */
package com.quadabex.fellow.helper

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData

import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.util.CoordinateUtil
import com.quadabex.fellow.util.ToastUtil

object LocationHelper {
    /**
     * Holds the last location from any startLocation call. Assigning value works because updates
     * arrive on the main looper.
     */
    var locationLiveData = MutableLiveData<Location>()
    fun startLocation(activity: FragmentActivity, success: ((location: Location) -> Unit)) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // The return value is ignored, so whatever this call does to location in place is
                // what the LiveData, cache and callback receive.
                CoordinateUtil.transformFromWGSToGCJ(location)
                locationLiveData.value = location
                CacheManager.updateLocation(location.latitude, location.longitude)
                success.invoke(location)
            }

            override fun onProviderDisabled(provider: String) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        val rxPermissions = RxPermissions(activity)
        if (rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // A disabled gps provider shows the settings dialog and stops here. Nothing retries
            // afterwards, so the caller must call startLocation again.
            if (Build.VERSION.SDK_INT >= 29) {
                if (!isGpsEnable(activity)) {
                    openGPS(activity)
                    return
                }
            }
            requestLocation(activity, manager, locationListener)
        } else {
            // The stored flag records that the permission explanation dialog has already been shown
            if (MMKV.defaultMMKV().decodeBool(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The flag is already set, so the dialog is skipped and the system request runs
                // directly.
                request(rxPermissions, activity, manager, locationListener)
            } else {
                // Both buttons set the flag, so this dialog appears at most once per install; only
                // Allow continues to the system request.
                AlertDialog.Builder(activity)
                    .setTitle("权限申请")
                    .setMessage("为了向您推荐附近的老板与大神，或者帮助您在发布的动态中展示位置，请您允许猎心向您获取定位的权限。")
                    .setPositiveButton("允许") { _, _ ->
                        MMKV.defaultMMKV().encode(Manifest.permission.ACCESS_FINE_LOCATION, true)
                        request(rxPermissions, activity, manager, locationListener)
                    }
                    .setNegativeButton("拒绝") { _, _ ->
                        MMKV.defaultMMKV().encode(Manifest.permission.ACCESS_FINE_LOCATION, true)
                    }
                    .show()
            }
        }
    }

    private fun requestLocation(activity: FragmentActivity, manager: LocationManager, locationListener: LocationListener) {
        // Returns only when both permissions are denied, so coarse alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Only the network provider is used. When it is disabled nothing is requested and success
        // never runs. requestSingleUpdate calls the listener at most once, on the main looper,
        // which keeps the LiveData assignment on the main thread.
        if (manager.isProviderEnabled("network")) {
            manager.requestSingleUpdate("network", locationListener, Looper.getMainLooper())
        }

    }

    private fun request(rxPermissions: RxPermissions, activity: FragmentActivity, manager: LocationManager, locationListener: LocationListener) {
        // For this pair RxPermissions emits one Boolean, which is true only when both permissions
        // are granted.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { aBoolean ->
                if (aBoolean) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (!isGpsEnable(activity)) {
                            openGPS(activity)
                            return@subscribe
                        }
                    }
                    requestLocation(activity, manager, locationListener)
                } else {
                    ToastUtil.showError("无法获得定位权限，请到设置里面授予权限")
                }
            }
    }

    private fun isGpsEnable(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checks the gps provider even though requestLocation asks the network provider. This
        // check decides whether the settings prompt appears, not which provider is used.
        return manager.isProviderEnabled("gps")
    }

    private fun openGPS(context: Context) {
        // The dialog cannot be cancelled, so the user must pick a button. Neither choice resumes
        // the location request.
        AlertDialog.Builder(context)
            .setTitle("定位服务未开启")
            .setMessage("开启定位服务以提高猎心的定位精度。")
            .setPositiveButton("去开启") { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .setCancelable(false).show()
    }

}
