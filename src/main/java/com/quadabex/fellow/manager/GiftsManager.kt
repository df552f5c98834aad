/*
 * Keeps the gift catalogues for the live gift view in one shared object: a classical list, a
 * privilege list and a box list, plus a few UI flags stored in MMKV. Each refresh method calls an
 * ApiService endpoint composed with RxSchedulers.ioMapMain. On success it stores the result in its
 * in-memory field and posts OnGiftsChanged with a type number (0, 2 or 3). On failure it posts the
 * same type with false. The classical list is also cached as JSON under "gifts2", so
 * getGiftIfNeeded and checkNeedRefresh can answer from storage before any network call. Lucky
 * gifts follow a cache-then-network path under their own key.
 */
package com.quadabex.fellow.manager

import com.tencent.mmkv.MMKV
import com.quadabex.fellow.OnGiftsChanged
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.LuckyGifts
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.views.GiftsView
import com.quadabex.fellow.util.GsonUtil
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

object GiftsManager {
    /**
     * Null until refreshGifts succeeds or checkNeedRefresh loads it from the "gifts2" cache.
     */
    var gifts: List<Gift>? = null
    /**
     * These flag properties have no in-memory copy: every get and set goes straight to MMKV, and a
     * key never written reads as false.
     */
    var giftPackageRead : Boolean
        get() {
            return mmkv.decodeBool("giftPackageRead", false)
        }
        set(value) {
            mmkv.encode("giftPackageRead", value)
        }
    var giftBoxRead : Boolean
        get() {
            return mmkv.decodeBool("giftBoxRead", false)
        }
        set(value) {
            mmkv.encode("giftBoxRead", value)
        }

    /**
     * Reads as 0 until a tab is first stored.
     */
    var lastGiftTab: Int
        get() {
            return mmkv.decodeInt("lastGiftTab", 0)
        }
        set(value) {
            mmkv.encode("lastGiftTab", value)
        }
    var hideBoxEffect: Boolean
        get() {
            return mmkv.decodeBool("hideBoxEffect", false)
        }
        set(value) {
            mmkv.encode("hideBoxEffect", value)
        }
    /**
     * Starts at 0, so the first refreshGiftIfNeeded call always fetches. Only a successful
     * classical fetch sets it, so a failed fetch is retried on the next call.
     */
    private var giftLastRefresh = 0L
    /**
     * Used by the flag properties and the lucky-gift cache, while the classical gift cache goes
     * through MMKV.defaultMMKV().
     */
    private val mmkv = ApplicationConst.mmkv
    var privilegeGifts: List<Gift>? = null
    var boxesGifts: List<Gift>? = null
    private const val KEY_LUCKY_GIFTS = "lucky_gifts"

    /**
     * Only the box list is dropped, so checkNeedRefresh(TYPE_BOX) returns true afterwards while
     * the classical and privilege lists stay in memory.
     */
    fun logout() {
        boxesGifts = null
    }

    /**
     * 礼物是否存在内存中
     */
    fun checkNeedRefresh(type: Int): Boolean {
        // For type 0, the in-memory list is first filled from the "gifts2" cache. getCachedGifts never
        // returns null, so type 0 returns false once this has run. Any type other than 0 or 2
        // always returns false.
        when (type) {
            GiftsView.TYPE_CLASSICAL -> run {
                if (gifts == null) {
                    gifts = getCachedGifts()
                }
                return gifts == null
            }
            GiftsView.TYPE_BOX -> {
                return boxesGifts == null
            }

        }
        return false
    }

    //礼物刷新超过10分钟强制刷新
    fun refreshGiftIfNeeded() {
        // 10 * 60 * 1000 = 600,000 ms. For example, with the last refresh at 1,000,000 and now at
        // 1,600,000, the gap reaches the limit and a fetch starts.
        if (System.currentTimeMillis() - giftLastRefresh >= 10 * 60 * 1000) {
            refreshGifts()
            return
        }
    }

    /**
     * Reads the stored cache on each call, not the in-memory gifts. Only an empty cache goes to
     * the network, and then complete receives the fetched list, or an empty list on failure.
     */
    fun getGiftIfNeeded(complete: ((ArrayList<Gift>) -> Unit)? = null) {
        val gifts = getCachedGifts()
        if (gifts.isEmpty()) {
            refreshGifts(complete)
        } else {
            complete?.invoke(gifts)
        }
    }

    private fun refreshGifts(complete: ((ArrayList<Gift>) -> Unit)? = null) {
        ApiService.api.allGifts()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                giftLastRefresh = System.currentTimeMillis()
                gifts = it.list
                // The callback gets its own ArrayList copy of the list, and it runs before the
                // change event is posted.
                complete?.invoke(ArrayList(it.list))
                EventBus.getDefault().post(OnGiftsChanged(0))
                // The cache write runs off the main thread. getCachedGifts reads this same "gifts2" key
                // on later starts.
                doAsync {
                    MMKV.defaultMMKV().encode("gifts2", GsonUtil.toJson(it.list))
                }
            }, {
                // A failure hands the callback an empty list. The event's false flag is what marks
                // the failure.
                complete?.invoke(ArrayList())
                EventBus.getDefault().post(OnGiftsChanged(0, false))
            })
    }

    fun getCachedGifts(): ArrayList<Gift> {
        val cachedJson = MMKV.defaultMMKV().getString("gifts2", null)
        if (cachedJson == null) {
            return ArrayList()
        } else {
            return ArrayList(GsonUtil.toList<Gift>(cachedJson, Gift::class.java))
        }
    }

    fun refreshPrivilegeGifts() {
        ApiService.api.privilegeGifts()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                privilegeGifts = it.list
                EventBus.getDefault().post(OnGiftsChanged(3))
            }, {
                EventBus.getDefault().post(OnGiftsChanged(3, false))
            })
    }

    fun refreshPandoraGifts() {
        ApiService.api.luckyPandoraBoxes()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                boxesGifts = it.list
                EventBus.getDefault().post(OnGiftsChanged(2))
            }, {
                EventBus.getDefault().post(OnGiftsChanged(2, false))
            })
    }

    /**
     * Types without a branch are ignored. TYPE_PRIVILEGE can be refreshed here even though
     * checkNeedRefresh never reports it as needed.
     */
    fun refreshByType(type: Int) {
        when (type) {
            GiftsView.TYPE_CLASSICAL -> refreshGifts()
            GiftsView.TYPE_PRIVILEGE -> refreshPrivilegeGifts()
            GiftsView.TYPE_BOX -> refreshPandoraGifts()
        }
    }

    /**
     * complete may run twice: first at once with the stored copy, if one parses, and then with the
     * network result. The stored copy is replaced only after a successful fetch, and error runs
     * only for a network failure, even if the cached value was already delivered.
     */
    fun refreshLuckGifts(complete: (LuckyGifts) -> Unit, error: (Throwable) -> Unit) {
        val json = mmkv.decodeString(KEY_LUCKY_GIFTS)
        if (json != null) {
            val gifts = GsonUtil.fromJson(json, LuckyGifts::class.java)
            if (gifts != null) {
                complete(gifts)
            }
        }
        ApiService.api.luckyGifts()
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    complete(it)
                    mmkv.encode(KEY_LUCKY_GIFTS, GsonUtil.toJson(it))
                }, {
                    error(it)
                })
    }
}
