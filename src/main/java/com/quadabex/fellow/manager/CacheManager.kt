/*
 * Holds the app's process-wide cached state: the signed-in user, wallet, config, settings, product
 * lists and assorted UI preferences, persisting most of them to MMKV as JSON or primitives.
 * Observed values are mirrored in LiveData, and the wallet also in an Rx BehaviorSubject. Startup
 * values are read from MMKV when the object is first touched. The refresh methods then call
 * ApiService, publish the result to observers and write it back to storage. Entries in userMMKV
 * are wiped by logout, while those in the other stores outlive it.
 */
package com.quadabex.fellow.manager

import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.tencent.mmkv.MMKV
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.Config
import com.quadabex.fellow.model.DataBannerList
import com.quadabex.fellow.model.DataMystery
import com.quadabex.fellow.model.DataNobleInfo
import com.quadabex.fellow.model.PaymentProduct
import com.quadabex.fellow.model.RoomSpriteItem
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserSetting
import com.quadabex.fellow.model.Wallet
import com.quadabex.fellow.model.WealthSetting
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.ToastUtil

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

object CacheManager {

    /**
     * MMKV key for the signed-in user's JSON; clearCacheUser writes an empty string here, which
     * getCacheUser treats as no user.
     */
    const val KEY_USER = "mmkv.flutter.key_user"

    /**
     * Declared before the LiveData fields because object properties initialise top to bottom, and
     * getCacheUser and getUserSettings read mmkv while userOb and userSettingOb are being built.
     */
    private val mmkv = ApplicationConst.mmkv
    private val userMMKV = ApplicationConst.userMMKV

    // Callers read CacheManager.user; it gives the same as getUser().
    var user: User? = null
        @JvmName("currentUser") get() = userOb.value
        private set
    /**
     * Seeded from MMKV so a user signed in before a restart counts as logged in at once; it starts
     * null when nothing is cached or the JSON fails to parse.
     */
    val userOb = MutableLiveData<User?>(getCacheUser())

    /**
     * Not persisted: it stays null until onWalletUpdate runs after a refreshWallet call, and
     * clearCacheUser sets it back to null.
     */
    var wallet: MutableLiveData<Wallet> = MutableLiveData<Wallet>(null)
        @JvmName("walletValue") get
        private set
    /**
     * Replays the latest wallet to each new subscriber. clearCacheUser swaps in a fresh subject so
     * a later user's subscribers never receive the previous wallet.
     */
    var walletStream: BehaviorSubject<Wallet> = BehaviorSubject.create()
        @JvmName("walletStreamValue") get
        private set
    /**
     * Empty until refreshConfig runs, so getConfig returns null before that and getImagePrefix
     * uses its fallback.
     */
    private var configData: MutableLiveData<Config> = MutableLiveData()
    var userSettingOb: MutableLiveData<UserSetting> = MutableLiveData<UserSetting>(getUserSettings())
        @JvmName("userSettingObValue") get
        private set
    /**
     * Seeded from the cache_payment_products JSON in the default MMKV store, or null when that key
     * was never written.
     */
    var paymentProductsOb: MutableLiveData<ArrayList<PaymentProduct>> = MutableLiveData<ArrayList<PaymentProduct>>(getPaymentProducts())
        @JvmName("paymentProductsObValue") get
        private set
    var diamondProductsOb: MutableLiveData<ArrayList<PaymentProduct>> = MutableLiveData<ArrayList<PaymentProduct>>(getDiamondProducts())
        @JvmName("diamondProductsObValue") get
        private set
    /**
     * Memory only, filled by syncNoble; it is not cleared on logout.
     */
    val nobleOb: MutableLiveData<DataNobleInfo> = MutableLiveData<DataNobleInfo>(null)

    /**
     * homeCircles has no backing field, so this reads and parses the stored list from MMKV at
     * initialisation.
     */
    val homeCirclesLiveData = MutableLiveData(homeCircles)

    fun setUser(value: User?) {
        user = value
    }

    fun getUser(): User? {
        return userOb.value
    }

    fun getUserId(): String {
        return getUser()?.id ?: ""
    }

    fun getUid(): Int {
        return getUser()?.uid ?: 0
    }

    fun getImId(): String? {
        return getUser()?.im_id
    }

    fun getDeviceUID(): Int {
        // Prefers device_uid, then uid, then 0; a user with device_uid null and uid 42 gives 42,
        // and no user gives 0.
        return getUser()?.device_uid ?: getUser()?.uid ?: return 0
    }

    fun getRtcLoginUID(): Int {
        val mystery = getCurrentMystery()
        if (mystery != null) {
            // While a mystery entry is active, its device_uid is used for the RTC login, falling
            // back to the user's own id when that field is null.
            return mystery.device_uid ?: getDeviceUID()
        }
        return getDeviceUID()
    }

    fun getWallet(): MutableLiveData<Wallet> {
        return wallet
    }

    fun setWallet(value: MutableLiveData<Wallet>) {
        wallet = value
    }

    fun getWalletStream(): BehaviorSubject<Wallet> {
        return walletStream
    }
    
    fun setWalletStream(value: BehaviorSubject<Wallet>) {
        walletStream = value
    }
    
    fun getConfigData(): MutableLiveData<Config> {
        return configData
    }

    fun setConfigData(value: MutableLiveData<Config>) {
        configData = value
    }

    fun getConfig(): Config? {
        return getConfigData().value
    }

    fun getImagePrefix(): String {
        // Used when config has not loaded yet or carries no res_prefix.
        return getConfig()?.res_prefix ?: "http://image.cdn.example/app/"
    }
    
    fun getUserSettingOb(): MutableLiveData<UserSetting> {
        return userSettingOb
    }
    
    fun setUserSettingOb(value: MutableLiveData<UserSetting>) {
        userSettingOb = value
    }

    fun getUserSetting(): UserSetting? {
        return getUserSettingOb().value
    }

    fun getPaymentProductsOb(): MutableLiveData<ArrayList<PaymentProduct>> {
        return paymentProductsOb
    }

    fun setPaymentProductsOb(value: MutableLiveData<ArrayList<PaymentProduct>>) {
        paymentProductsOb = value
    }

    fun getDiamondProductsOb(): MutableLiveData<ArrayList<PaymentProduct>> {
        return diamondProductsOb
    }

    fun setDiamondProductsOb(value: MutableLiveData<ArrayList<PaymentProduct>>) {
        diamondProductsOb = value
    }

    /**
     * Derived from userOb, so it flips as soon as saveCacheUser or clearCacheUser sets the
     * LiveData.
     */
    val isLogin: Boolean
        get() = getUser() != null

    private fun getCacheUser(): User? {
        val cacheUser = mmkv.decodeString(KEY_USER, "")
        // An empty string covers both a never-written key and a cleared user.
        if (cacheUser.isEmpty()) return null
        try {
            Log.d("READ_CACHE_USER", "cached user found")
            return GsonUtil.fromJson(cacheUser, User::class.java)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Updates observers first, then persists, so readers of userOb see the new user before the
     * disk write completes.
     */
    fun saveCacheUser(u: User) {
        // Profile responses may lack a token; e.g. an old token "abc" and a new user with null
        // token leaves the saved user holding "abc".
        if (u.auth_token.isNullOrEmpty()) {
            u.auth_token = userOb.value?.auth_token
        }
        userOb.value = u
        mmkv.encode(KEY_USER, GsonUtil.toJson(u))
    }

    fun logout() {
        // Clears the user and wallet first, then gift state, then every per-user MMKV entry
        // (packet checks, wealth settings).
        clearCacheUser()
        GiftsManager.logout()
        userMMKV.clearAll()
    }

    fun clearCacheUser() {
        userOb.value = null
        wallet.value = null
        walletStream = BehaviorSubject.create()
        // Stored as empty rather than removed so getCacheUser's empty check reads it as logged
        // out.
        mmkv.encode(KEY_USER, "")
    }

    fun syncNoble() {
        ApiService.api.myNoble()
            .compose(RxSchedulers.ioMain())
            .subscribe({ response ->
                (response.data as DataNobleInfo?)?.let {
                    nobleOb.value = it
                }
            }, {

            })
    }

    fun editUser(params: Map<String, Any>) {
        ApiService.api.editProfile(params)
            .compose(RxSchedulers.ioMain())
            .subscribe({ body ->
                body.data?.let { user ->
                    refreshUser()
                }
            }, {

            })
    }

    fun refreshUser(completion: (() -> Unit)? = null) {
        ApiService.api.myUserInfo()
            .compose(RxSchedulers.ioMain())
            .doFinally {
                completion?.let {
                    it()
                }
            }
            .subscribe({ body ->
                body.data?.let { user ->
                    // An answer that comes after a logout or a change of user is not theirs to keep.
                    if (user.id == getUserId()) CacheManager.saveCacheUser(user)
                }
            }, {
                
            })
    }

    fun refreshWallet(toastError: Boolean = false, delay: Long = 0) {
        // With the default delay of 0 the request starts almost immediately; a positive delay
        // postpones the wallet call by that many milliseconds.
        Observable.timer(delay, TimeUnit.MILLISECONDS)
            .flatMap { ApiService.api.wallet() }
            .compose(RxSchedulers.ioMain())
            .subscribe({ body ->
                body.data?.let {
                    onWalletUpdate(it)
                }
            }, {
                // Errors are silent unless the caller asks for a toast.
                if (toastError) {
                    ToastUtil.showInfo("")
                }
            })
    }

    fun onWalletUpdate(u: Wallet) {
        val honor = getUser()?.honor
        // Example: the user's honor.vip is true but the wallet's vip_effective_tag is false, so
        // vip becomes false and the badges are rebuilt from honor.
        if (honor != null && honor.vip != u.vip_effective_tag) {
            val user = userOb.value

            user?.let {
                honor.vip = u.vip_effective_tag
                user.badges = honor.toBadges()
            }

            // Reassigning the same user object still makes LiveData notify observers, which is how
            // the changed badges reach the UI.
            userOb.value = user
        }
        // The user is updated before the wallet is published, so wallet observers reading getUser
        // see the matching VIP state.
        wallet.value = u
        walletStream.onNext(u)
    }

    fun refreshConfig() {
        // The cached config is applied synchronously so getConfig has a value before the network
        // answer arrives.
        val cacheConfig = mmkv.decodeString("cache_config", "")
        if (cacheConfig.isNotEmpty()) {
            configData.value = GsonUtil.fromJson(cacheConfig, Config::class.java)
        }
        ApiService.api.config()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ c ->
                configData.value = c
                // Only a successful fetch overwrites the cache; errors are ignored and the cached
                // copy stays in use.
                mmkv.encode("cache_config", GsonUtil.toJson(c))
            }, {})
    }

    private fun getUserSettings(): UserSetting? {
        val cacheSettings = mmkv.decodeString("cache_user_settings", "")
        // A missing key or unparsable JSON both yield null, which seeds userSettingOb with null.
        if (cacheSettings.isEmpty()) return null
        try {
            return GsonUtil.fromJson(cacheSettings, UserSetting::class.java)
        } catch (e: Exception) {
            return null
        }
    }

    fun refreshUserSettings(complete: ((UserSetting) -> Unit)? = null) {
        // Does nothing when no user is signed in; complete is then never called.
        getUser()?.let {
            ApiService.api.userSettings(it.id)
                    .compose(RxSchedulers.ioMapMain())
                    .subscribe({ saveUserSettings(it); complete?.invoke(it) }, {})
        }
    }
    
    fun saveUserSettings(u: UserSetting) {
        // Observers are updated before the settings are persisted.
        userSettingOb.value = u
        mmkv.encode("cache_user_settings", GsonUtil.toJson(u))
    }

    
    fun updateLocation(lat: Double, lng: Double) {
        mmkv.encode("lat", lat)
        mmkv.encode("lng", lng)
    }

    fun currentLocation(): Pair<Double?, Double?> {
        val lat = mmkv.decodeDouble("lat")
        val lng = mmkv.decodeDouble("lng")
        // A 0.0 in either coordinate counts as unset; (31.2, 0.0) returns (null, null).
        return if (lat != 0.0 && lng != 0.0) lat to lng else (null to null)
    }

    private fun getPaymentProducts(): ArrayList<PaymentProduct>? {
        val mmkv = MMKV.defaultMMKV()
        // A missing key returns null, leaving the LiveData empty rather than holding an empty
        // list.
        mmkv.getString("cache_payment_products", null)?.let {
            return ArrayList(GsonUtil.toList(it, PaymentProduct::class.java))
        } ?: return null
    }

    fun refreshPaymentProducts() {
        ApiService.api.paymentProductList()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ it ->
                paymentProductsOb.value = ArrayList(it.list)
                MMKV.defaultMMKV().encode("cache_payment_products", GsonUtil.toJson(it.list))
            }, {})
    }

    fun refreshDiamondProducts() {
        ApiService.api.paymentProductList(1)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({ it ->
                diamondProductsOb.value = ArrayList(it.list)
                MMKV.defaultMMKV().encode("cache_diamond_products", GsonUtil.toJson(it.list))
            }, {})
    }

    private fun getDiamondProducts(): ArrayList<PaymentProduct>? {
        val mmkv = MMKV.defaultMMKV()
        mmkv.getString("cache_diamond_products", null)?.let {
            return ArrayList(GsonUtil.toList(it, PaymentProduct::class.java))
        } ?: return null
    }

    fun refreshHomeCircles() {
        ApiService.api.circleHome()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // The setter persists on a background thread, so the LiveData is set directly for
                // an immediate value.
                homeCircles = it.list
                homeCirclesLiveData.value = it.list
            }, { err ->
                ToastUtil.showError(err.toString())
            })
    }

    fun setPacketSendCheck(v: Boolean) {
        // Kept in userMMKV, so logout resets it to the false default.
        userMMKV.encode("packetSendCheck", v)
    }

    fun getPacketSendCheck(): Boolean {
        return userMMKV.decodeBool("packetSendCheck", false)
    }

    fun setMinGiftSendCheck(v: Boolean) {
        userMMKV.encode("minGiftSendCheck", v)
    }

    fun getMinGiftSendCheck(): Boolean {
        return userMMKV.decodeBool("minGiftSendCheck", false)
    }

    /**
     * Every read parses the JSON again; every write goes to MMKV on a doAsync background thread.
     */
    private var homeCircles: List<Circle>
        set(value) = doAsync {
            MMKV.defaultMMKV().encode("home_circles", GsonUtil.toJson(value))
        }
        get() = GsonUtil.toList(MMKV.defaultMMKV().decodeString("home_circles"), Circle::class.java)

    fun setRoomSpriteItems(value: List<RoomSpriteItem>) {
        // Written off the calling thread; getRoomSpriteItems right after may still return the
        // previous list.
        doAsync {
            MMKV.defaultMMKV().encode("room_sprites", GsonUtil.toJson(value))
        }
    }

    fun getRoomSpriteItems(): List<RoomSpriteItem> {
        return GsonUtil.toList(MMKV.defaultMMKV().decodeString("room_sprites"), RoomSpriteItem::class.java)
    }

    fun setLastFeedTabIndex(value: Int) {
        doAsync {
            MMKV.defaultMMKV().encode("last_feed_index", value)
        }
    }

    fun getLastFeedTabIndex(): Int {
        // Returns 0 when nothing has been saved.
        return MMKV.defaultMMKV().decodeInt("last_feed_index", 0)
    }

    fun setLastCircleTabIndex(value: Int) {
        doAsync {
            MMKV.defaultMMKV().encode("last_circle_index", value)
        }
    }

    fun getLastCircleTabIndex(): Int {
        return MMKV.defaultMMKV().decodeInt("last_circle_index", 0)
    }

    fun setMuteBigGiftAlert(value: Boolean) {
        doAsync {
            MMKV.defaultMMKV().encode("muteBigGiftAlert", value)
        }
    }

    fun getMuteBigGiftAlert(): Boolean {
        return MMKV.defaultMMKV().decodeBool("muteBigGiftAlert", false)
    }

    fun setChannels(value: List<Channel>) {
        doAsync {
            MMKV.defaultMMKV().encode("home_channels", GsonUtil.toJson(value))
        }
    }

    fun getChannels(): List<Channel> {
        return GsonUtil.toList(MMKV.defaultMMKV().decodeString("home_channels"), Channel::class.java)
    }

    fun setBanners(value: DataBannerList?) {
        // A null value is ignored, keeping the previously stored banners.
        value?.let {
            doAsync {
                MMKV.defaultMMKV().encode("home_banners", GsonUtil.toJson(value))
            }
        }
    }

    fun getBanners(): DataBannerList? {
        // Returns null when nothing is stored or the JSON yields nothing.
        return GsonUtil.fromJsonNullable(MMKV.defaultMMKV().decodeString("home_banners"), DataBannerList::class.java)
    }

    fun setHomeSort(value: String) {
        MMKV.defaultMMKV().encode("home_sort", value)
    }

    fun getHomeSort(): String {
        return MMKV.defaultMMKV().decodeString("home_sort", "")
    }

    /**
     * A null id removes the key so getLivingRoomId returns null afterwards.
     */
    fun setLivingRoomId(value: String?) {
        (value)?.let { MMKV.defaultMMKV().encode("living_room", it) } ?: MMKV.defaultMMKV().remove("living_room")
    }

    fun getLivingRoomId(): String? {
        return MMKV.defaultMMKV().decodeString("living_room")
    }

    fun setHomeBoss(value: Boolean) {
        MMKV.defaultMMKV().encode("home_boss", value)
    }

    fun getHomeBoss(): Boolean {
        return MMKV.defaultMMKV().decodeBool("home_boss", false)
    }

    fun saveSongs(songs: ArrayList<Song>) {
        MMKV.defaultMMKV().encode("cache_songs", GsonUtil.toJson(songs))
    }

    fun getSongs(): List<Song> {
        // Falls back to an empty list when the key holds nothing.
        return mmkv.decodeString("cache_songs")?.let {
            GsonUtil.toList(it, Song::class.java)
        } ?: ArrayList()
    }

    private var _vipProducts: List<PaymentProduct>? = null

    fun refreshVipProducts() {
        ensureVIPProducts().subscribe({

        }, {

        })
    }
    
    fun ensureVIPProducts(): Observable<List<PaymentProduct>> {
        // An empty list counts as not loaded, so every call refetches until the server returns at
        // least one product.
        if (_vipProducts.isNullOrEmpty()) {
            return ApiService.api.vipProductList()
                .compose(RxSchedulers.ioMapMain())
                .map({
                    // The fetched list is kept in memory for later calls; it is never persisted.
                    _vipProducts = it.list
                    _vipProducts
                })
        }
        // Served from memory without a network call once a non-empty list is held.
        return Observable.just(_vipProducts)
    }

    fun saveUploadMusics(songs: Set<String>) {
        mmkv.encode("cache_upload_music", songs)
    }

    fun getUploadMusics(): HashSet<String> {
        // Copied into a new HashSet so the caller can modify it without touching the stored set.
        return mmkv.decodeStringSet("cache_upload_music", HashSet()).toHashSet()
    }

    fun readGroupAlert(id: String) {
        // Read, add and write back; adding an id that is already present leaves the set unchanged.
        val v = mmkv.decodeStringSet("group_alerts", HashSet())
        v.add(id)
        mmkv.encode("group_alerts", v)
    }

    fun isGroupAlertRead(id: String?): Boolean {
        // False when the set was never written.
        return mmkv.decodeStringSet("group_alerts")?.contains(id) == true
    }

    fun setWealthSetting(v: WealthSetting) {
        userMMKV.encode("wealth_setting", GsonUtil.toJson(v))
    }

    fun getWealthSetting(): WealthSetting {
        val v: WealthSetting? = GsonUtil.fromJsonNullable(userMMKV.decodeString("wealth_setting"), WealthSetting::class.java)
        // A missing or unparsable entry yields a default WealthSetting, so callers never get null.
        return v ?: WealthSetting()
    }

    fun getCurrentMystery(): DataMystery? {
        // No mystery entry applies while LiveCenter.isMeLiving() is true, so getRtcLoginUID then
        // uses the user's own id.
        if (LiveCenter.isMeLiving()) {
            return null
        }
        // Picks the first entry flagged use; null when none is flagged or the list is absent.
        return getWealthSetting().mystery_list?.firstOrNull { it.use }
    }

    // 获取财富设置
    fun refreshWealthSettings(complete: ((WealthSetting) -> Unit)? = null) {
        ApiService.api.wealthSettings()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                // The setting is stored before complete runs, so getWealthSetting called inside it
                // returns the new value, as in updateWealthSettings.
                CacheManager.setWealthSetting(it)
                complete?.invoke(it)
            }, {
                // Any failure is shown as an error toast and complete is not called.
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * Like refreshWealthSettings but sends params, shows a HUD through showHUD(context) and, on
     * failure, calls error after the toast.
     */
    fun updateWealthSettings(context: Context, params: Map<String, Any>, complete: ((WealthSetting) -> Unit)? = null, error: ((Unit) -> Unit)? = null) {
        ApiService.api.updateWealthSettings(params)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(context)
            .subscribe({
                CacheManager.setWealthSetting(it)
                complete?.invoke(it)
            }, {
                ToastUtil.showStream(context, it.toString())
                // error receives Unit so callers only learn that the update failed, not why.
                error?.invoke(Unit)
            })
    }
}
