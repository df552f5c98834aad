// Stand-in for MMKV (com.tencent.mmkv), whose native library cannot load on the JVM: only the
// members this app calls, kept in the app's SharedPreferences, one file per mmap id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {

    // The running Application's file, also for a store kept from an earlier Application (as each
    // Robolectric test makes one), so that it reads the same data as one opened now.
    private val prefs: SharedPreferences
        get() = (appContext ?: throw IllegalStateException("You should call MMKV.initialize() first."))
            .getSharedPreferences(id, Context.MODE_PRIVATE)

    fun encode(key: String, value: Boolean): Boolean {
        prefs.edit().putBoolean(key, value).apply()
        return true
    }

    fun encode(key: String, value: Int): Boolean {
        prefs.edit().putInt(key, value).apply()
        return true
    }

    // SharedPreferences has no double, so the bits are kept as a long.
    fun encode(key: String, value: Double): Boolean {
        prefs.edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).apply()
        return true
    }

    // A null value removes the key.
    fun encode(key: String, value: String?): Boolean {
        if (value == null) removeValueForKey(key) else prefs.edit().putString(key, value).apply()
        return true
    }

    fun encode(key: String, value: Set<String>?): Boolean {
        if (value == null) removeValueForKey(key) else prefs.edit().putStringSet(key, HashSet(value)).apply()
        return true
    }

    fun decodeBool(key: String): Boolean = decodeBool(key, false)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        prefs.all[key] as? Boolean ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int): Int =
        (prefs.all[key] as? Number)?.toInt() ?: defaultValue

    fun decodeDouble(key: String): Double = decodeDouble(key, 0.0)

    fun decodeDouble(key: String, defaultValue: Double): Double =
        when (val v = prefs.all[key]) {
            is Long -> java.lang.Double.longBitsToDouble(v)
            is Number -> v.toDouble()
            else -> defaultValue
        }

    fun decodeString(key: String): String? = prefs.all[key] as? String

    fun decodeString(key: String, defaultValue: String): String = decodeString(key) ?: defaultValue

    // A new set each time, so callers may change it.
    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): MutableSet<String>? =
        (prefs.all[key] as? Set<String>)?.let { HashSet(it) }

    fun decodeStringSet(key: String, defaultValue: MutableSet<String>): MutableSet<String> =
        decodeStringSet(key) ?: defaultValue

    fun getString(key: String, defValue: String?): String? = decodeString(key) ?: defValue

    fun remove(key: String): MMKV {
        removeValueForKey(key)
        return this
    }

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val DEFAULT_ID = "mmkv.default"

        private var appContext: Context? = null
        private val instances = HashMap<String, MMKV>()

        /** Must run before any store is opened, as the Application does; returns the store's folder. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            // A new Application (as each Robolectric test makes) opens its stores afresh.
            synchronized(instances) { instances.clear() }
            return appContext!!.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID(DEFAULT_ID)

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = synchronized(instances) {
            if (appContext == null) throw IllegalStateException("You should call MMKV.initialize() first.")
            instances.getOrPut(mmapID) { MMKV(mmapID) }
        }
    }
}
