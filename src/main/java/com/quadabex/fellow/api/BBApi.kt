/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation and turns each
 * method into a request against a relative URL resolved under the instance's base URL. Each method
 * pairs an HTTP verb and path with `@Path`, `@Query`, `@QueryMap`, `@Field` or `@Body` arguments.
 * Each method returns an RxJava 2 `Observable` of `ResBody` wrapping the parsed model. The
 * interface keeps no state and sets no call order of its own. A request is built and sent only
 * when the returned `Observable` is subscribed, and again on each new subscription. Because the
 * return types are `Observable`, the Retrofit instance must register an RxJava 2 call adapter. It
 * must also register a converter able to write the `Map` bodies and read the models.
 */
package com.quadabex.fellow.api

import com.quadabex.fellow.model.ActiveGiftRankList
import com.quadabex.fellow.model.AdminUsers
import com.quadabex.fellow.model.AliosToken
import com.quadabex.fellow.model.AlipayPayResult
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.ChatOrder
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.CircleApply
import com.quadabex.fellow.model.CircleMember
import com.quadabex.fellow.model.Config
import com.quadabex.fellow.model.ContentReviewRuleList
import com.quadabex.fellow.model.DataActiveGift
import com.quadabex.fellow.model.DataActiveGiftList
import com.quadabex.fellow.model.DataBannerList
import com.quadabex.fellow.model.DataConsumeRankInfo
import com.quadabex.fellow.model.DataCustomGift
import com.quadabex.fellow.model.DataDeepLink
import com.quadabex.fellow.model.DataFirstPay
import com.quadabex.fellow.model.DataGiftWalTopRank
import com.quadabex.fellow.model.DataGlobalPacket
import com.quadabex.fellow.model.DataGlobalPacketResult
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.DataGroupAcceptInvite
import com.quadabex.fellow.model.DataGroupMembers
import com.quadabex.fellow.model.DataGroupNotification
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.DataLiveGiftWall
import com.quadabex.fellow.model.DataLiveMount
import com.quadabex.fellow.model.DataMyLive
import com.quadabex.fellow.model.DataNobleHistory
import com.quadabex.fellow.model.DataNobleInfo
import com.quadabex.fellow.model.DataNoblePrivilege
import com.quadabex.fellow.model.DataNobleRankList
import com.quadabex.fellow.model.DataPacket
import com.quadabex.fellow.model.DataPacketAward
import com.quadabex.fellow.model.DataPacketRecord
import com.quadabex.fellow.model.DataRankList
import com.quadabex.fellow.model.DataShoutCard
import com.quadabex.fellow.model.DataTopNobleUser
import com.quadabex.fellow.model.DataUserCustomGift
import com.quadabex.fellow.model.DataUserGroups
import com.quadabex.fellow.model.DataVipRecord
import com.quadabex.fellow.model.DataWealthProps
import com.quadabex.fellow.model.FollowFans
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.GiftWallRank
import com.quadabex.fellow.model.GroupPreCreate
import com.quadabex.fellow.model.HostRankDataList
import com.quadabex.fellow.model.InfoResponse
import com.quadabex.fellow.model.LiveAuth
import com.quadabex.fellow.model.LuckyBoxConfig
import com.quadabex.fellow.model.LuckyGiftResult
import com.quadabex.fellow.model.LuckyGiftRule
import com.quadabex.fellow.model.LuckyGifts
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.model.MyContributeRankDataList
import com.quadabex.fellow.model.Notification
import com.quadabex.fellow.model.NotificationUnread
import com.quadabex.fellow.model.Order
import com.quadabex.fellow.model.OrderCounts
import com.quadabex.fellow.model.PKActionResult
import com.quadabex.fellow.model.PKInviteData
import com.quadabex.fellow.model.PKInviteSettingItem
import com.quadabex.fellow.model.PKMenu
import com.quadabex.fellow.model.PKStarRankList
import com.quadabex.fellow.model.PairOrder
import com.quadabex.fellow.model.PaymentProduct
import com.quadabex.fellow.model.PoiItem
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostComment
import com.quadabex.fellow.model.PostLinkSmall
import com.quadabex.fellow.model.PostTags
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.model.QuickOrderCancelInfo
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.model.RedBagConfig
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomFinish
import com.quadabex.fellow.model.RoomGiftRecord
import com.quadabex.fellow.model.RoomNext
import com.quadabex.fellow.model.RoomOnlineUser
import com.quadabex.fellow.model.RoomPK
import com.quadabex.fellow.model.RoomPrivilegeSetting
import com.quadabex.fellow.model.RoomSpriteItem
import com.quadabex.fellow.model.RoomStart
import com.quadabex.fellow.model.SendGiftResult
import com.quadabex.fellow.model.SendMessageResult
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.ServiceComment
import com.quadabex.fellow.model.ServiceQr
import com.quadabex.fellow.model.ShareObject
import com.quadabex.fellow.model.SnatchOrder
import com.quadabex.fellow.model.Song
import com.quadabex.fellow.model.StreamAuthToken
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.UserGlobalInfo
import com.quadabex.fellow.model.UserLink
import com.quadabex.fellow.model.UserQr
import com.quadabex.fellow.model.UserRemark
import com.quadabex.fellow.model.UserSetting
import com.quadabex.fellow.model.Visit
import com.quadabex.fellow.model.Wallet
import com.quadabex.fellow.model.WalletRecord
import com.quadabex.fellow.model.WealthSetting
import com.quadabex.fellow.model.WechatPayResult

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

@JvmSuppressWildcards
interface BBApi {
    /**
     * The whole map is handed to the registered converter as the request body. Its keys and value
     * types are not checked here, so a misspelled key still compiles and is sent as written.
     */
    @POST("account/login/")
    fun login(@Body params: Map<String, Any>): Observable<ResBody<User>>

    @PUT("account/edit/")
    fun editProfile(@Body params: Map<String,Any>): Observable<ResBody<User>>

    /**
     * Unlike most bodies in this interface, the map is typed `Map<String, String>`. Kotlin callers
     * therefore cannot put numbers or booleans into it.
     */
    @POST("account/send_code/")
    fun sendSmsCode(@Body params: Map<String, String>): Observable<ResBody<Any>>

    /**
     * `getUserByImId` uses the same `user/` path and differs only by its `im_id` query. Both calls
     * are parsed into `User`.
     */
    @GET("user/")
    fun myUserInfo(): Observable<ResBody<User>>

    @POST("room/start/")
    fun initRoom(): Observable<ResBody<RoomStart>>

    /**
     * Each `{id}` value is percent-encoded before it is placed in the path. A "/" inside an id is
     * therefore encoded rather than adding a path segment.
     */
    @PUT("room/{id}/")
    fun startRoom(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Room>>

    @GET("room/{id}/join/")
    fun roomJoin(@Path("id") id: String): Observable<ResBody<Room>>

    @GET("room/")
    fun roomList(@Query("next") next: String?): Observable<ResBody<DataList<Room>>>

    @POST("room/next/")
    fun roomNext(@Body data: Map<String, Any?>): Observable<ResBody<RoomNext>>

    @POST("room/{id}/quit/")
    fun roomQuit(@Path("id") id: String): Observable<ResBody<RoomFinish>>

    @GET("wealth/my_live/")
    fun myLive(): Observable<ResBody<DataMyLive>>

    /**
     * The default of 0 is applied by Kotlin at the call site, so the request always carries
     * `recharge_type`, for example `payment/products/?recharge_type=0`. Retrofit's proxy never
     * sees the default. Java callers must pass every argument explicitly.
     */
    @GET("payment/products/")
    fun paymentProductList(@Query("recharge_type") rechargeType: Int = 0): Observable<ResBody<DataList<PaymentProduct>>>

    @GET("payment/android_vip_products/")
    fun vipProductList(): Observable<ResBody<DataList<PaymentProduct>>>

    @GET("channels/")
    fun channels(): Observable<ResBody<DataList<Channel>>>

    @POST("user/id_auth_verify/")
    fun idAuthVerify(@Body data: Map<String, Any>): Observable<ResBody<LiveAuth>>

    @POST("user/id_auth/")
    fun streamAuthToken(): Observable<ResBody<StreamAuthToken>>

    @GET("other/other/config/")
    fun config(): Observable<ResBody<Config>>

    @POST("feed/post/")
    fun createPost(@Body params: Map<String,Any>):Observable<ResBody<Post>>

    /**
     * With the default null, the first request goes to `room/{id}/all_online_users/` with no
     * `next` key.
     */
    @GET("room/{id}/all_online_users/")
    fun allOnlineUsers(@Path("id") id: String, @Query("next") next: String? = null): Observable<ResBody<DataList<User>>>

    @GET("user/like_post/")
    fun followedFeeds(@Query("next") next: String?): Observable<ResBody<DataList<Post>>>
    @GET("feed/post/{id}/")
    fun postDetail(@Path("id") postId: String): Observable<ResBody<Post>>

    /**
     * The `from` default is non-null, so this request always carries a `from` key. `userInfo`
     * targets the same `user/{id}/` path, but its `mute` default is null, so it sends no extra key
     * unless given one.
     */
    @GET("user/{id}/")
    fun userDetail(@Path("id") userId: String, @Query("from") from: String = ""): Observable<ResBody<User>>

    @PUT("account/set_password/")
    fun setPassword(@Body params: Map<String, String>): Observable<ResBody<User>>

    @GET("gift/?types=vip")
    fun allGifts(): Observable<ResBody<DataList<Gift>>>

    @GET("gift/?types=privilege")
    fun privilegeGifts(): Observable<ResBody<DataList<Gift>>>

    @POST("other/update/read_rules/")
    fun readReviewRules(@Body params: Map<String, Any>): Observable<ResBody<Any>>

    @GET("other/update/rules/")
    fun reviewRules(): Observable<ResBody<ContentReviewRuleList>>

    @POST("other/report/")
    fun report(@Body params: Map<String, Any>): Observable<ResBody<Any>>

    @POST("feed/post/{id}/admin/")
    fun reviewPost(@Path("id") id: String, @Body params: Map<String, Any>): Observable<ResBody<Any>>
    @POST("feed/comment/{id}/admin/")
    fun reviewCmt(@Path("id") id: String, @Body params: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * The GET here and the PUT below share one path. The verb alone decides whether the settings
     * are read or replaced, and both are parsed into `UserSetting`.
     */
    @GET("user/{id}/user_settings/")
    fun userSettings(@Path("id")userId: String):Observable<ResBody<UserSetting>>

    /**
     * The body map allows null values. How a null entry is written depends on the registered
     * converter.
     */
    @PUT("user/{id}/user_settings/")
    fun updateUserSettings(@Path("id")userId: String,@Body params: Map<String,Any?>):Observable<ResBody<UserSetting>>

    @GET("user/{id}/chat/")
    fun userChat(@Path("id") userId: String): Observable<ResBody<ChatOrder>>

    @POST("feed/post/content_check/")
    fun checkPostContent(@Body content: Map<String, Any>): Observable<ResBody<DataList<PostTags>>>

    @GET("wealth/props/")
    fun wealthProps(): Observable<ResBody<DataWealthProps>>

    /**
     * The path is under `gift_wall/` while the method is named for wealth. The result is a plain
     * list of strings rather than a model.
     */
    @GET("gift_wall/rules/")
    fun wealthRules(@Query("type")type:String):Observable<ResBody<DataList<String>>>

    @POST("wealth/use_props/")
    fun wealthUseProps(@Body params: Map<String,Any>):Observable<ResBody<DataWealthProps>>
    @POST("wealth/card_use/")
    fun wealthCardUse(@Body params: Map<String,Any?>):Observable<ResBody<InfoResponse>>
    @POST("gift/luck/start/")
    fun luckyStart(@Body params: Map<String,Any>): Observable<ResBody<LuckyGiftResult>>

    /**
     * This sends only `compose=1` to `gift/box/`. `packageGifts` calls the same path but always
     * adds `show_item` and `compose`.
     */
    @GET("gift/box/?compose=1")
    fun luckyBoxesCompose(): Observable<ResBody<DataList<Gift>>>
    /**
     * The trailing comma is allowed Kotlin syntax. Example: `giftId` "g1" with `count` 3 gives
     * `gift/g1/compose/?count=3&compose=1`, since the default `compose` is always sent.
     */
    @GET("gift/{gift_id}/compose/")
    fun luckyCompose(
        @Path("gift_id") giftId: String,
        @Query("count") count: Int,
        @Query("compose") compose: Int = 1,
    ): Observable<ResBody<DataList<Gift>>>

    /**
     * Null ids are left out of the URL, while `show_item` and `compose` always appear. Example:
     * `userIds` "5", `roomId` null and `groupId` null give
     * `gift/box/?user_ids=5&show_item=true&compose=0`.
     */
    @GET("gift/box/")
    fun packageGifts(
        @Query("user_ids") userIds: String?,
        @Query("room_id") roomId: String?,
        @Query("group_id") groupId: String?,
        @Query("show_item") showItem: Boolean = true,
        @Query("compose") compose:Int = 0,
    ): Observable<ResBody<DataList<Gift>>>

    @GET("gift/luck/broadcast/")
    fun luckyNotice(): Observable<ResBody<DataList<String>>>
    @GET("gift/luck/")
    fun luckyGifts(): Observable<ResBody<LuckyGifts>>
    @GET("gift/luck/rule/")
    fun luckyRules(): Observable<ResBody<LuckyGiftRule>>

    @GET("gift/pandora/")
    fun luckyPandoraBoxes(): Observable<ResBody<DataList<Gift>>>
    @GET("gift/pandora_config/")
    fun luckyPandoraConfig(): Observable<ResBody<LuckyBoxConfig>>

    @GET("gift_wall/custom_gift_list/")
    fun allCustomGift(): Observable<ResBody<DataList<DataCustomGift>>>
    /**
     * Booleans are written with `toString`, giving "true" or "false". The `next` default is
     * non-null, so the `next` key is always present here, unlike the null-defaulted `next`
     * parameters elsewhere in this interface.
     */
    @GET("gift_wall/{user_id}/")
    fun userGiftWall(
        @Path("user_id") userId: String,
        @Query("active") active: Boolean = true,
        @Query("show_info") show_info: Boolean = true,
        @Query("next") next:String? = "",
    ): Observable<ResBody<DataActiveGiftList>>
    @GET("gift_wall/{user_id}/custom_gift_wall/")
    fun userCustomGiftWall(
        @Path("user_id") userId: String,
    ): Observable<ResBody<DataList<DataUserCustomGift>>>
    @GET("gift_wall/{user_id}/gift_wall_info/")
    fun liveGiftWallInfo(
        @Path("user_id") userId: String,
    ): Observable<ResBody<DataLiveGiftWall>>
    @GET("gift_wall/receive_rank/")
    fun userReceiveRank(@Query("next")next: String?): Observable<ResBody<DataList<GiftWallRank>>>
    /**
     * `preMonth` is an `Int` written as its decimal string. `next` has no default, so callers must
     * pass it, and null omits it.
     */
    @GET("gift_wall/active_gift_rank/")
    fun activeGiftRank(
        @Query("pre_month") preMonth: Int,
        @Query("next") next: String?,
    ): Observable<ResBody<ActiveGiftRankList>>

    /**
     * The `user_id` path value and the body map are sent together in one POST. The response is
     * parsed into `DataActiveGift`, the same type `userGiftInfo` reads.
     */
    @POST("gift_wall/{user_id}/active_gift/")
    fun userGiftActive(
        @Path("user_id") userId: String,
        @Body params: Map<String,Any>,
    ): Observable<ResBody<DataActiveGift>>
    @GET("gift_wall/{user_id}/active_info/")
    fun userGiftInfo(
        @Path("user_id") userId: String,
        @Query("gift_id")giftId:String,
    ): Observable<ResBody<DataActiveGift>>

    /**
     * The static `action=total` in the path comes first, and `next` is appended only when
     * non-null. Example: `rank/account/9/reward/?action=total&next=abc`.
     */
    @GET("rank/account/{user_id}/reward/?action=total")
    fun getRankContributors(
        @Path("user_id") userId: String,
        @Query("next") next: String?,
    ): Observable<ResBody<DataList<Rank>>>

    /**
     * Each map entry becomes a query pair written with `toString`, in the map's iteration order.
     * Retrofit throws on a null key or value, and the non-null `Any` type keeps Kotlin callers
     * from passing one.
     */
    @GET("rank/account/favorite/")
    fun rankList(@QueryMap params: Map<String, Any>): Observable<ResBody<HostRankDataList>>

    /**
     * `groupUnreadGifts` and `userUnreadGifts` read separate paths. Each requires its id, which is
     * sent as a query value rather than a path segment.
     */
    @GET("gift/group_unread_list/")
    fun groupUnreadGifts(@Query("group_id") groupId: String): Observable<ResBody<DataList<Gift>>>

    @GET("gift/user_unread_list/")
    fun userUnreadGifts(@Query("user_id") userId: String): Observable<ResBody<DataList<Gift>>>

    /**
     * Whatever is passed as `userId` fills the `{id}` segment of a `room/` path.
     */
    @GET("room/{id}/invite_online_users/")
    fun onlineUsers(@Path("id")userId: String, @Query("next") next: String? = null): Observable<ResBody<DataList<RoomOnlineUser>>>

    @GET("search/music/")
    fun searchMusic(@Query("key") key: String, @Query("next") next: String? = null): Observable<ResBody<DataList<Song>>>

    /**
     * A `RequestBody` is sent as given, bypassing the converter. The caller therefore sets the
     * content type and the encoding, such as a multipart body.
     */
    @POST("room/upload_music/")
    fun uploadMusic(@Body data: RequestBody): Observable<ResBody<Song>>

    /**
     * With no arguments, this sends only `limit=20`, because the null `next` is dropped.
     */
    @GET("room/music/")
    fun musicList(@Query("next") next: String? = null, @Query("limit") limit: Int = 20): Observable<ResBody<DataList<Song>>>

    @FormUrlEncoded
    @POST("group/{group_id}/remove_member/")
    fun kickMember(@Path("group_id") id: String, @Field("user_id") userId: String): Observable<ResBody<Any>>

    /**
     * Several room endpoints take the room id in the path plus a free-form body map. This one
     * returns the full `Room`, while most seat and admin actions below return lists of
     * `MessageEntity`.
     */
    @POST("room/{id}/guard_action/")
    fun guardAction(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Room>>

    /**
     * `sendRoomMessage` and `sendRoomBarrage` accept the same shape of arguments and parse into
     * the same `SendMessageResult`. They differ only in path.
     */
    @POST("room/{id}/send_message/")
    fun sendRoomMessage(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<SendMessageResult>>

    @POST("room/{id}/send_barrage/")
    fun sendRoomBarrage(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<SendMessageResult>>

    /**
     * The path segment is a user id under `gift_wall/`, and `room_id` is a required query value.
     */
    @GET("gift_wall/{user_id}/user_detail/")
    fun roomUserDetail(@Path("user_id") id: String, @Query("room_id") roomId:String): Observable<ResBody<User>>

    /**
     * `lat`, `lng` and `fromLive` are nullable and dropped from the URL when null. `keyword`,
     * `gender` and `sort` are always sent. Example: `lat` 31.2 with `lng` null adds `lat=31.2`
     * only.
     */
    @GET("search/users/")
    fun searchUser(
        @Query("next") next: String?,
        @Query("query") keyword: String,
        @Query("gender") gender: String,
        @Query("sort") sort: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
        @Query("live") fromLive: Boolean?,
    ): Observable<ResBody<DataList<User>>>

    /**
     * Here `next` is a non-null `String`, so callers cannot leave it out.
     */
    @GET("search/users_share/")
    fun searchUserForInvite(
        @Query("next") next: String, @Query("query") keyword: String
    ): Observable<ResBody<DataList<User>>>

    /**
     * Null values are allowed in this body map, while `createPost` above takes a non-null map.
     */
    @POST("feed/comment/")
    fun createComment(@Body params: Map<String, Any?>): Observable<ResBody<PostComment>>

    @GET("feed/post/")
    fun squareFeeds(@Query("next") next: String?): Observable<ResBody<DataList<Post>>>

    @POST("circle/recent_contacts/")
    fun circleRecentContacts(@Body params: Map<String, Any>): Observable<ResBody<DataList<User>>>

    /**
     * `circleMuteUser` and `circleUnMuteUser` take identical arguments and differ only in the last
     * path segment.
     */
    @POST("circle/{id}/mute_user/")
    fun  circleMuteUser(@Path("id") id: String, @Body params: Map<String, Any>): Observable<ResBody<Any>>

    @POST("circle/{id}/unmute_user/")
    fun circleUnMuteUser(@Path("id") id: String, @Body params: Map<String, Any>): Observable<ResBody<Any>>

    @GET("circle/{id}/mute_list/")
    fun circleMuteList(@Path("id") id: String, @Query("next") next: String?): Observable<ResBody<DataList<User>>>

    @GET("gift_wall/gift_wall_top_rank/")
    fun giftWallTopRanks(): Observable<ResBody<DataList<DataGiftWalTopRank>>>

    /**
     * `type` is required. `next` defaults to null and is omitted until a value is supplied.
     */
    @GET("notification/")
    fun notificationList(@Query("type") type: String, @Query("next") next: String? = null): Observable<ResBody<DataList<Notification>>>

    @GET("notification/unread/?v2=1")
    fun notificationUnread(): Observable<ResBody<NotificationUnread>>

    /**
     * `clearVisitList`, `visitList` and `followFans` share `user/{type}/`, so the `type` value
     * chooses the resource. The two GETs parse that same path into different models. `type` fills
     * a single segment, and any "/" in it is percent-encoded.
     */
    @DELETE("user/{type}/")
    fun clearVisitList(@Path("type") type: String): Observable<ResBody<DataList<Visit>>>

    @GET("user/{type}/")
    fun visitList(@Path("type") type: String, @Query("next") next: String? = null): Observable<ResBody<DataList<Visit>>>

    @GET("user/{type}/")
    fun followFans(@Path("type") type: String, @Query("next") next: String? = null): Observable<ResBody<DataList<FollowFans>>>

    /**
     * `fromResume` defaults to false, and that value is still sent, giving
     * `room/{id}/resume/?resume=false`.
     */
    @GET("room/{id}/resume/")
    fun roomResume(@Path("id") id: String, @Query("resume") fromResume: Boolean = false): Observable<ResBody<Room>>

    @PUT("room/{id}/seats/")
    fun roomSeats(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    /**
     * Because `mute` defaults to null, a call without it produces the same URL as `userDetail`
     * without `from`.
     */
    @GET("user/{id}/")
    fun userInfo(
        @Path("id") id: String, @Query("mute") mute: Boolean? = null
    ): Observable<ResBody<User>>

    /**
     * `muteMember` uses form encoding like `kickMember`, but its result is parsed as
     * `InfoResponse` rather than `Any`.
     */
    @FormUrlEncoded
    @POST("group/{group_id}/mute_user/")
    fun muteMember(@Path("group_id") id: String, @Field("user_id") userId: String): Observable<ResBody<InfoResponse>>

    /**
     * `roomSendGift` takes a room id in the path and returns `SendGiftResult`. `userSendGift`
     * takes a gift id in the path and returns a `Wallet`.
     */
    @POST("room/{id}/send_gift/")
    fun roomSendGift(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<SendGiftResult>>

    @POST("gift/{id}/send_gift/")
    fun userSendGift(@Path("id") giftId: String, @Body data: Map<String, Any>): Observable<ResBody<Wallet>>

    /**
     * The body is limited to boolean values by its type.
     */
    @POST("user/{id}/block_user/")
    fun blockUser(@Path("id")userId: String,@Body params: Map<String, Boolean>):Observable<ResBody<Any>>

    /**
     * `editUserChatStick` and `editUserChatMute` take the same arguments and differ only in the
     * final path segment.
     */
    @POST("user/{id}/chat_stick/")
    fun editUserChatStick(@Path("id")userId: String,@Body params: Map<String, Any>):Observable<ResBody<Any>>

    @POST("user/{id}/chat_mute/")
    fun editUserChatMute(@Path("id")userId: String,@Body params: Map<String, Any>):Observable<ResBody<Any>>

    /**
     * The `server_*` and `buyer_*` order actions below each POST with only the order id in the
     * path. Each parses the reply as `Order`, except `buyerRate`, which also sends a body map.
     */
    @POST("order/{id}/server_cancel/")
    fun serverCancel(@Path("id")orderId: String):Observable<ResBody<Order>>

    @POST("order/{id}/server_confirm/")
    fun serverConfirm(@Path("id")orderId: String):Observable<ResBody<Order>>

    @POST("order/{id}/server_confirm_refund/")
    fun serverConfirmRefund(@Path("id")orderId: String):Observable<ResBody<Order>>

    @POST("order/{id}/server_refuse_refund/")
    fun serverRefuseRefund(@Path("id")orderId: String):Observable<ResBody<Order>>

    /**
     * Creation is a POST to `quick_order/`. Cancellation further down is a DELETE on
     * `quick_order/{id}/` that still carries a body.
     */
    @POST("quick_order/")
    fun createQuickOrder(@Body data: Map<String,Any>):Observable<ResBody<QuickOrder>>

    @GET("user/quick_order_v2/")
    fun userQuickOrder():Observable<ResBody<QuickOrder>>
    @GET("user/{userId}/quick_order_count_info/")
    fun getQuickOrderCancelInfo(@Path("userId") userId: String):Observable<ResBody<QuickOrderCancelInfo>>
    @GET("room/{room_id}/redpacket/")
    fun getRedBagConfig(@Path("room_id") roomId: String):Observable<ResBody<RedBagConfig>>
    @POST("redpacket/")
    fun createPacket(@Body params: Map<String, Any?>):Observable<ResBody<DataPacket>>
    /**
     * The argument named `groupId` is sent under the `room_id` key.
     */
    @GET("redpacket/")
    fun getPackets(@Query("room_id") groupId: String):Observable<ResBody<DataList<DataPacket>>>
    @POST("redpacket/{packet_id}/open/")
    fun openPacket(@Path("packet_id") packetId: String,@Body params: Map<String, Any>):Observable<ResBody<DataPacketAward>>
    @POST("redpacket/{packet_id}/join/")
    fun joinPacket(@Path("packet_id") packetId: String,@Body params: Map<String,Any>):Observable<ResBody<DataPacket>>
    /**
     * The non-null default means the `next` key is always sent on this request.
     */
    @GET("redpacket/{packet_id}/award_list/")
    fun packetAwards(@Path("packet_id") packetId: String,@Query("next") next:String=""):Observable<ResBody<DataPacketAward>>
    /**
     * The static `money=1` stays in the URL and `award` is appended after it. Example:
     * `redpacket/p1/?money=1&award=false`.
     */
    @GET("redpacket/{packet_id}/?money=1")
    fun packetDetail(@Path("packet_id") packetId: String,@Query("award") award: Boolean = false):Observable<ResBody<DataPacket>>
    @GET("redpacket/record/")
    fun packetRecords(@Query("next") next:String?):Observable<ResBody<DataList<DataPacketRecord>>>

    @POST("order/{id}/buyer_finish/")
    fun buyerFinish(@Path("id")orderId: String):Observable<ResBody<Order>>
    @POST("order/{id}/buyer_apply_refund/")
    fun buyerApplyRefund(@Path("id")orderId: String):Observable<ResBody<Order>>
    @POST("order/{id}/buyer_appeal/")
    fun buyerAppeal(@Path("id")orderId: String):Observable<ResBody<Order>>
    @POST("order/{id}/buyer_cancel/")
    fun buyerCancel(@Path("id")orderId: String):Observable<ResBody<Order>>
    @POST("order/{id}/buyer_rate/")
    fun buyerRate(@Path("id")orderId: String,@Body params: Map<String, Any>):Observable<ResBody<Order>>

    /**
     * The PUT and the GET share `room/pk/pk_settings/` and parse into the same list type.
     */
    @PUT("room/pk/pk_settings/")
    fun roomPKSettingUpdate(@Body params: Map<String, Any>): Observable<ResBody<DataList<PKInviteSettingItem>>>
    @GET("room/pk/pk_settings/")
    fun roomPKSettingDetail(): Observable<ResBody<DataList<PKInviteSettingItem>>>
    @GET("room/pk/pk_invite_user_search/")
    fun roomPKInviteUserSearch(@Query("query")query: String): Observable<ResBody<DataList<PKInviteData>>>
    @GET("room/pk/pk_invite_list/")
    fun roomPKInvite(@Query("invite_type")inviteType:String): Observable<ResBody<DataList<PKInviteData>>>
    @POST("room/pk/pk_invite_user/")
    fun roomPKInviteUser(@Body params: Map<String, Any?>): Observable<ResBody<Any>>
    /**
     * In the PK methods below, the argument named `roomId` fills the `{item_id}` path segment.
     */
    @POST("room/pk/{item_id}/cancel_match/")
    fun roomCancelMatch(@Path("item_id")roomId: String): Observable<ResBody<Any>>
    /**
     * `isMe` is required and is written as `is_me=true` or `is_me=false`.
     */
    @GET("room/pk/{item_id}/pk_ranks/")
    fun roomPKRanks(@Path("item_id")roomId: String,@Query("is_me")isMe:Boolean):Observable<ResBody<DataList<Rank>>>
    @GET("room/pk/{item_id}/star_ranks/")
    fun roomPKStarRanks(@Path("item_id")roomId: String,@Query("type")type:String):Observable<ResBody<PKStarRankList>>
    @POST("room/pk/{item_id}/pk_action/")
    fun roomPKAction(@Path("item_id")roomId: String,@Body params: Map<String, Any>): Observable<ResBody<PKActionResult>>
    /**
     * `pk_detail` is read with a POST that carries a body, not with a GET.
     */
    @POST("room/pk/{item_id}/pk_detail/")
    fun roomPKDetail(@Path("item_id")roomId: String,@Body params: Map<String, Any>): Observable<ResBody<RoomPK>>
    @POST("room/pk/{item_id}/start/")
    fun roomStartPK(@Path("item_id")roomId: String): Observable<ResBody<PKMenu>>
    @POST("room/pk/{item_id}/pk_exit/")
    fun roomPKExit(@Path("item_id")roomId: String): Observable<ResBody<Any>>
    @POST("room/pk/{item_id}/pk_again/")
    fun roomPKAgain(@Path("item_id")roomId: String): Observable<ResBody<Any>>
    @POST("room/pk/{item_id}/pk_mute_other/")
    fun roomPKMuteOther(@Path("item_id")roomId: String,@Body params: Map<String, Any>): Observable<ResBody<Any>>
    @POST("room/pk/{item_id}/accept_invite/")
    fun roomPKAcceptInvite(@Path("item_id")roomId: String,@Body params:Map<String,Any?>): Observable<ResBody<Any>>
    @POST("room/pk/{item_id}/accept_pk_again/")
    fun roomAcceptPKAgain(@Path("item_id")roomId: String,@Body params:Map<String,Any>): Observable<ResBody<Any>>

    /**
     * Two path segments are filled, and a query map is appended. Example: `roomId` "r1", `type`
     * "day", `params` {"page": 2} gives `rank/room/r1/day/?page=2`.
     */
    @GET("rank/room/{room_id}/{type}/")
    fun roomRankList(
        @Path("room_id") roomId: String, @Path("type") type: String, @QueryMap params: Map<String, Any>
    ): Observable<ResBody<MyContributeRankDataList>>
    @GET("search/feeds/")
    fun searchFeeds(
        @Query("next")next:String?,@Query("query")keyword:String,
        @Query("sort")sort:String,@Query("gender")gender:String,
        @Query("lat") lat: Double? = null, @Query("lng") lng: Double? = null,
    ):Observable<ResBody<DataList<Post>>>

    /**
     * `lat` and `lng` are non-null and always sent. `keywords` is dropped when null, and `page` is
     * sent as 1 unless overridden.
     */
    @GET("other/other/search_nearby_poi/")
    fun searchNearbyPoi(
        @Query("lat") lat: Double, @Query("lng") lng: Double,
        @Query("keywords") keywords: String? = null, @Query("page") page: Int = 1,
    ): Observable<ResBody<DataList<PoiItem>>>

    /**
     * `favoriteInfo` and `contributeInfo` take the same arguments and both parse into a single
     * `Rank`. Only the final path segment differs.
     */
    @GET("rank/room/{id}/favorite/")
    fun favoriteInfo(
        @Path("id") id: String, @QueryMap data: Map<String, Any>
    ): Observable<ResBody<Rank>>
    @GET("rank/room/{id}/my_contribute/")
    fun contributeInfo(
        @Path("id") id: String, @QueryMap data: Map<String, Any>
    ): Observable<ResBody<Rank>>
    /**
     * The argument named `userId` fills the room `{id}` segment.
     */
    @POST("room/{id}/invite_user/")
    fun roomInviteUser(@Path("id")userId: String, @Body data: Map<String, Any>): Observable<ResBody<RoomOnlineUser>>

    @GET("room/game_sprites/")
    fun roomGameSprites():Observable<ResBody<DataList<RoomSpriteItem>>>
    /**
     * As with `roomInviteUser`, the argument named `userId` fills the room `{id}` segment.
     */
    @POST("room/{id}/send_sprite/")
    fun roomSendSprites(@Path("id")userId: String, @Body data: Map<String, Any>):Observable<ResBody<DataList<MessageEntity>>>

    @GET("order/wallet/")
    fun wallet(): Observable<ResBody<Wallet>>

    @GET("gift/first_pay/")
    fun firstPay(): Observable<ResBody<DataFirstPay>>

    /**
     * `next` is a non-null `String` here, so callers must always supply it. `recharge_type` is
     * sent as 0 unless overridden.
     */
    @GET("order/coin_record/")
    fun coinRecord(@Query("next")next:String, @Query("recharge_type")rechargeType:Int = 0): Observable<ResBody<DataList<WalletRecord>>>

    @GET("order/income_record/")
    fun incomeRecord(@Query("next")next:String): Observable<ResBody<DataList<WalletRecord>>>

    /**
     * `rechargeType` becomes a whole path segment under `order/`, so its value selects the
     * endpoint.
     */
    @GET("order/{record_type}/")
    fun walletRecord(@Path("record_type")rechargeType:String, @Query("next")next:String?): Observable<ResBody<DataList<WalletRecord>>>

    /**
     * `createAlipay` and `createWechatPay` send the same kind of body to the same URL. Only the
     * model used to parse the reply differs, so the body content has to match the method that is
     * called.
     */
    @POST("payment/pay/")
    fun createAlipay(@Body data: Map<String, Any>): Observable<ResBody<AlipayPayResult>>

    @POST("payment/pay/")
    fun createWechatPay(@Body data: Map<String, Any>): Observable<ResBody<WechatPayResult>>

    /**
     * Both values are `Int` and are written as decimal strings under the `level` and `position`
     * keys.
     */
    @GET("lord/privilege/")
    fun noblePrivilege(@Query("level") nobel: Int, @Query("position") priId: Int): Observable<ResBody<DataNoblePrivilege>>

    @GET("lord/info/")
    fun myNoble(): Observable<ResBody<DataNobleInfo>>

    /**
     * The reply payload is left as a raw `Map` rather than a model, so callers read its entries by
     * key.
     */
    @GET("lord/max_lord_rule/")
    fun continuousNobleRules(): Observable<ResBody<Map<String, Any>>>

    /**
     * `preview` is sent as an `Int`, for example `preview=1`. `topNobles` uses the same parameter.
     */
    @GET("lord/week_rank/")
    fun nobleRanks(@Query("preview")isLastWeek: Int): Observable<ResBody<DataNobleRankList>>

    @GET("lord/history/")
    fun nobleHistory(): Observable<ResBody<DataList<DataNobleHistory>>>

    @GET("lord/lord_rank/")
    fun topNobles(@Query("preview") isLastWeek: Int): Observable<ResBody<DataList<DataTopNobleUser>>>

    @POST("wealth/mount_drive/")
    fun mountDrive(@Body params: Map<String,Any>): Observable<ResBody<DataList<DataLiveMount>>>

    @POST("group/")
    fun createGroup(@Body params: Map<String, Any>): Observable<ResBody<DataGroup>>

    @PUT("group/{group_id}/")
    fun editGroup(@Path("group_id") id: String, @Body params: Map<String, Any>): Observable<ResBody<DataGroup>>

    @GET("user/{id}/vip_records/")
    fun getVipRecords(@Path("id") id: String, @Query("next")next:String?): Observable<ResBody<DataList<DataVipRecord>>>

    /**
     * This is a POST with no arguments, so the request body is empty.
     */
    @POST("attachment/")
    fun getAliosToken(): Observable<ResBody<AliosToken>>

    /**
     * With no argument, the URL carries no `circle_id`. Passing an id adds it.
     */
    @GET("user/check_today_post/")
    fun checkTodayPostCount(@Query("circle_id")circleId: String?=null): Observable<ResBody<InfoResponse>>

    @PUT("room/{id}/announcement/")
    fun editAnnouncement(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @GET("user/")
    fun getUserByImId(@Query("im_id") im_id: String): Observable<ResBody<User>>

    @POST("circle/")
    fun createCircle(@Body params:Map<String,Any?>):Observable<ResBody<Circle>>

    /**
     * `view` is optional and omitted when null.
     */
    @GET("circle/{id}/")
    fun circleDetail(@Path("id") id: String,@Query("view")view: String?=null):Observable<ResBody<Circle>>

    @POST("circle/{id}/exit/")
    fun circleExit(@Path("id") id: String,@Body params: Map<String, Any>): Observable<ResBody<Any>>

    @GET("search/search_circles/")
    fun circleSearch(@Query("query") query: String,@Query("next")next:String?): Observable<ResBody<DataList<Circle>>>

    /**
     * `hot` is a required string sent as given, and `next` may be null.
     */
    @GET("search/circle_posts/")
    fun circlesPosts(@Query("circle_id") id: String, @Query("hot")hot: String, @Query("next")next:String?): Observable<ResBody<DataList<Post>>>

    @GET("search/search_circle_posts/")
    fun circlePostSearch(@Query("query") query: String, @Query("next")next:String?): Observable<ResBody<DataList<Post>>>

    /**
     * Unlike most list calls here, `next` is a non-null `String`.
     */
    @GET("search/search_circle_members/")
    fun circleSearchMember(@Query("circle_id") id: String,@Query("query")query: String,@Query("next")next:String): Observable<ResBody<DataList<CircleMember>>>

    @POST("circle/{id}/invoke/")
    fun circleInvoke(@Path("id") id: String): Observable<ResBody<Any>>

    @GET("circle/{id}/members/")
    fun circleMembers(@Path("id") id: String, @Query("next") next: String?): Observable<ResBody<DataList<CircleMember>>>

    /**
     * A nullable-value body map, like `updateCircle` below, which uses PUT on `circle/{id}/`.
     */
    @PUT("circle/{id}/edit_settings/")
    fun circleEditSettings(@Path("id") id: String, @Body params:Map<String,Any?>): Observable<ResBody<Circle>>


    @GET("circle/circle_applies/")
    fun circleApplies(@Query("next") next: String?): Observable<ResBody<DataList<CircleApply>>>


    @POST("circle/{id}/invite/")
    fun circleInvite(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @GET("user/circle_invite_followers/")
    fun circleInviteFollowers(@Query("next") next: String?): Observable<ResBody<DataList<FollowFans>>>

    @POST("circle/process_apply/")
    fun circleProcessApply(@Body data: Map<String, Any>): Observable<ResBody<CircleApply>>

    @POST("circle/{id}/apply/")
    fun circleApply(@Path("id") id: String): Observable<ResBody<Circle>>

    @POST("circle/{id}/add_admin/")
    fun circleAddAdmin(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("circle/{id}/remove_admin/")
    fun circleRemoveAdmin(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("circle/{id}/remove_member/")
    fun circleRemoveMember(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("circle/{id}/set_attribute/")
    fun circleSetAttribute(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Circle>>

    @PUT("circle/{id}/")
    fun updateCircle(@Path("id") id: String, @Body data: Map<String, Any?>): Observable<ResBody<Circle>>

    @POST("circle/{id}/transfer/")
    fun circleTransfer(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Circle>>

    @GET("circle/home/")
    fun circleHome(): Observable<ResBody<DataList<Circle>>>

    @GET("circle/post_circles/")
    fun postCircles(@Query("next") next: String?): Observable<ResBody<DataList<Circle>>>

    /**
     * `path` fills a single segment under `search/`, and a "/" inside it would be percent-encoded.
     * It therefore selects one endpoint name, not a nested route.
     */
    @GET("search/{path}/")
    fun circleLists(@Path("path") path: String, @Query("next") next: String?): Observable<ResBody<DataList<Circle>>>

    /**
     * `isCreator` is a required string, not a boolean.
     */
    @GET("circle/my_circles/")
    fun circleOfMine(@Query("is_creator")isCreator: String, @Query("next")next:String?): Observable<ResBody<DataList<Circle>>>

    @GET("circle/user_circles/")
    fun circleOfUser(@Query("user_id") userId: String, @Query("next")next:String?): Observable<ResBody<DataList<Circle>>>

    @GET("user/{id}/post/")
    fun userFeeds(@Path("id") id: String, @Query("next")next:String?): Observable<ResBody<DataList<Post>>>

    @POST("feed/post/{id}/like/")
    fun likePost(@Path("id") postId: String): Observable<ResBody<Any>>

    @POST("feed/post/{id}/unlike/")
    fun unlikePost(@Path("id") postId: String): Observable<ResBody<Any>>

    /**
     * DELETE requests here carry no body. The reply is read as `ResBody<Any>`.
     */
    @DELETE("feed/post/{id}/")
    fun deletePost(@Path("id") postId: String): Observable<ResBody<Any>>

    @DELETE("feed/comment/{id}/")
    fun deleteComment(@Path("id") commentId: String): Observable<ResBody<Any>>

    /**
     * `circleAdminDeleteComment` and `circleAdminDeletePost` use POST with a body rather than
     * DELETE.
     */
    @POST("feed/comment/{id}/circle_admin_delete/")
    fun circleAdminDeleteComment(@Path("id") commentId: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>


    @POST("feed/post/{id}/circle_admin_delete/")
    fun circleAdminDeletePost(@Path("id") postId: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>


    @POST("feed/post/{id}/top/")
    fun postAddTop(@Path("id") postId: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("feed/post/get_post_link/")
    fun getPostLink(@Body data: Map<String, Any>): Observable<ResBody<PostLinkSmall>>

    /**
     * `preShare` returns a `UserLink`, while `shareContent` accepts null values in its body and
     * returns `Any`.
     */
    @POST("share/pre_share/")
    fun preShare(@Body data: Map<String, Any>): Observable<ResBody<UserLink>>

    @POST("share/share/")
    fun shareContent(@Body data: Map<String, Any?>): Observable<ResBody<Any>>

    @GET("user/{id}/share/")
    fun userShare(@Path("id") id: String): Observable<ResBody<ShareObject>>

    @PUT("group/{group_id}/invite_mode/")
    fun setGroupInviteMode(@Path("group_id") id: String, @Body params: Map<String, Any>): Observable<ResBody<DataGroup>>

    /**
     * This POST carries neither a path value nor a body.
     */
    @POST("group/process_apply_all/")
    fun processApplyAll(): Observable<ResBody<Any>>

    @GET("other/other/banners/")
    fun banners(): Observable<ResBody<DataBannerList>>

    @GET("group/group_applies/")
    fun groupNotifications(@Query("next") next: String?): Observable<ResBody<DataList<DataGroupNotification>>>

    @GET("group/join/")
    fun getJoinedGroup(): Observable<ResBody<DataList<DataGroup>>>

    @POST("group/process_apply/")
    fun processApply(@Body params: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * `chatGroupInfo` and `groupInfo` read sibling paths of the same group and parse both into
     * `DataGroup`.
     */
    @GET("group/{group_id}/chat/")
    fun chatGroupInfo(@Path("group_id") id: String): Observable<ResBody<DataGroup>>

    @GET("group/{group_id}/")
    fun groupInfo(@Path("group_id") id: String): Observable<ResBody<DataGroup>>

    @GET("group/{group_id}/members/")
    fun groupMembers(@Path("group_id") id: String): Observable<ResBody<DataGroupMembers>>

    @POST("group/{group_id}/set_attribute/")
    fun groupSetPublic(@Path("group_id") id: String, @Body params: Map<String, Any>): Observable<ResBody<DataGroup>>

    @GET("user/{id}/qrcode/")
    fun getUserQr(@Path("id") id: String): Observable<ResBody<UserQr>>

    @GET("group/info/")
    fun getGroupByImId(@Query("im_id") im_id: String): Observable<ResBody<DataGroup>>

    @POST("service/")
    fun createService(@Body params: Map<String, Any?>): Observable<ResBody<Service>>

    @PUT("service/{id}/")
    fun editService(@Path("id") id: String, @Body params: Map<String, Any?>): Observable<ResBody<Service>>

    @POST("service/sort/")
    fun sortService(@Body data: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * This DELETE is parsed into a `Service`, not `Any`.
     */
    @DELETE("service/{id}/")
    fun deleteService(@Path("id") serviceId: String): Observable<ResBody<Service>>

    @POST("service/{id}/pre_check/")
    fun preCheckService(@Path("id") serviceId: String): Observable<ResBody<Service>>

    /**
     * `next` and `limit` have no defaults, so callers must pass them. Null leaves either key out.
     */
    @GET("user/{id}/services/")
    fun userServices(@Path("id") userId: String, @Query("next") next: String?, @Query("limit") limit: Int?): Observable<ResBody<DataList<Service>>>

    @GET("user/{id}/order_services/")
    fun userOrderServices(@Path("id") userId: String): Observable<ResBody<DataList<Service>>>

    /**
     * Same query pattern as `searchUser`. `service_id` defaults to null and is sent only when
     * given.
     */
    @GET("search/services/")
    fun services(@Query("next")next:String?, @Query("query") keyword:String,
                 @Query("gender")gender:String, @Query("sort")sort:String,
                 @Query("lat") lat: Double?, @Query("lng") lng: Double?,
                 @Query("live")fromLive:Boolean?, @Query("service_id")fromService: String? = null): Observable<ResBody<DataList<Service>>>

    @GET("service/{id}/")
    fun service(@Path("id") serviceId: String): Observable<ResBody<Service>>

    /**
     * `limit` defaults to null, so it is omitted unless a value is passed.
     */
    @GET("service/{id}/comments/")
    fun serviceComments(@Path("id") serviceId: String, @Query("next") next: String?, @Query("limit") limit: Int? = null): Observable<ResBody<DataList<ServiceComment>>>

    @GET("service/{id}/qrcode/")
    fun getServiceQr(@Path("id") id: String): Observable<ResBody<ServiceQr>>

    /**
     * `received` is always sent as "true" or "false".
     */
    @GET("order/")
    fun orderList(@Query("next") next: String?, @Query("received") receiver: Boolean): Observable<ResBody<DataList<Order>>>

    @GET("order/total_count/")
    fun orderCounts(): Observable<ResBody<OrderCounts>>

    @GET("order/{id}/")
    fun orderDetail(@Path("id") orderId: String): Observable<ResBody<Order>>

    @POST("order/")
    fun createOrder(@Body params: Map<String, Any>): Observable<ResBody<Order>>

    /**
     * `with_creator=false` is always sent unless overridden. A null `next` is dropped.
     */
    @GET("search/groups_by_type/")
    fun searchGroupsByType(@Query("type") type: String, @Query("next") next: String? = null, @Query("with_creator") withCreator: Boolean = false): Observable<ResBody<DataList<DataGroup>>>

    /**
     * Called with no argument, this requests `search/groups/` with no query string.
     */
    @GET("search/groups/")
    fun searchGroups(@Query("query") keyword: String? = null): Observable<ResBody<DataList<DataGroup>>>

    @GET("group/invite_friends/")
    fun getGroupInviteFriends(): Observable<ResBody<DataList<User>>>

    @POST("group/{group_id}/invite/")
    fun groupInvite(@Path("group_id") groupId: String, @Body params: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * The `?` on the type argument only changes what Kotlin callers see. Java reflection carries
     * no nullability, so Retrofit parses it the same as a non-null type.
     */
    @POST("group/pre_create/")
    fun preCreateGroup(): Observable<ResBody<GroupPreCreate?>>

    @POST("group/revoke_message/")
    fun imRevokeMessage(@Body params: Map<String, Any>): Observable<ResBody<InfoResponse>>

    @GET("group/{group_id}/member_ranks/")
    fun getGroupMemberRanks(@Path("group_id") groupId: String?, @Query("is_income") isIncome: Boolean): Observable<ResBody<DataRankList>>

    @POST("group/{group_id}/invoke/")
    fun invokeGroup(@Path("group_id") id: String): Observable<ResBody<Any>>

    @POST("user/{id}/like_user/")
    fun followUser(@Path("id") userId: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("circle/pre_create/")
    fun preCreateCircle(): Observable<ResBody<Any>>

    @POST("user/{id}/user_remark/")
    fun editUserRemark(@Path("id") userId: String, @Body data: Map<String, Any>): Observable<ResBody<UserRemark>>

    /**
     * A POST that sends its only argument as a query. The default gives `remark_timestamp=0.0`,
     * and the request body is empty.
     */
    @POST("user/global_info/")
    fun globalInfo(@Query("remark_timestamp")remarkTimestamp: Double = 0.0): Observable<ResBody<UserGlobalInfo>>

    @FormUrlEncoded
    @POST("group/{group_id}/remove_admin/")
    fun removeGroupAdmin(@Path("group_id") id: String, @Field("user_id") userId: String): Observable<ResBody<Any>>

    @FormUrlEncoded
    @POST("group/{group_id}/add_admin/")
    fun setGroupAdmin(@Path("group_id") id: String, @Field("user_id") userId: String): Observable<ResBody<Any>>

    @FormUrlEncoded
    @POST("group/{group_id}/transfer/")
    fun transferGroup(@Path("group_id") id: String, @Field("user_id") toUserId: String): Observable<ResBody<DataGroup>>

    /**
     * The `destroy` form field is written as "true" or "false".
     */
    @FormUrlEncoded
    @POST("group/{group_id}/exit/")
    fun quitGroup(@Path("group_id") id: String, @Field("destroy") destroy: Boolean): Observable<ResBody<Any>>

    /**
     * `private` is sent as an `Int`, not a boolean.
     */
    @GET("group/user_groups/")
    fun userGroups(@Query("user_id")userId: String, @Query("private")isPrivate: Int): Observable<ResBody<DataUserGroups>>

    /**
     * This is a form-encoded call whose only input is the `invite_id` field, with no path value.
     */
    @FormUrlEncoded
    @POST("group/accept_invite/")
    fun acceptGroupInvite(@Field("invite_id") inviteId: String): Observable<ResBody<DataGroupAcceptInvite?>>

    @POST("group/{group_id}/apply_group/")
    fun applyGroup(@Path("group_id") groupId: String): Observable<ResBody<DataGroup>>

    @GET("group/{group_id}/consume_rank_info/")
    fun groupMemberConsumeRankInfo(@Path("group_id") groupId: String): Observable<ResBody<DataConsumeRankInfo>>

    /**
     * `roomEnableCall` uses PUT while the other call endpoints use POST. All of them return lists
     * of `MessageEntity`.
     */
    @PUT("room/{id}/enable_call/")
    fun roomEnableCall(@Path("id")id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/confirm_call/")
    fun roomConfirmCall(@Path("id")id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/request_call/")
    fun roomRequestCall(@Path("id")id: String): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/ignore_invite/")
    fun roomIgnoreInvite(@Path("id")id: String): Observable<ResBody<Any>>

    /**
     * No room id appears in this path. Any context must travel inside the body map.
     */
    @POST("room/agora_event/")
    fun roomAgoraEvent(@Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("room/{id}/request_seat/")
    fun roomRequestSeat(@Path("id")id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/confirm_seat/")
    fun roomConfirmSeat(@Path("id")id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/kick_user/")
    fun roomKickUser(@Path("id")id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * This POST has only the room id in the path and returns a list of `MessageEntity`.
     */
    @POST("room/{id}/tick/")
    fun roomTick(@Path("id") id: String): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/hangup_all_lines/")
    fun roomHangupMyAllLines(@Path("id") id: String): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_hangup_seat/")
    fun roomAdminHangupSeat(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_clear_charm/")
    fun roomAdminClearCharm(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_lock_seat/")
    fun roomAdminLockSeat(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_mute_seat/")
    fun roomAdminMuteSeat(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_play_mode/")
    fun roomAdminPlayMode(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_permission/")
    fun roomAdminPermissions(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/admin_set_role/")
    fun roomAdminSetRole(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @GET("room/{id}/admin_list/")
    fun roomAdminList(@Path("id") id: String): Observable<ResBody<AdminUsers>>

    @GET("room/{id}/mute_list/")
    fun roomMuteList(@Path("id") id: String): Observable<ResBody<AdminUsers>>

    @POST("room/{id}/mute_seat/")
    fun roomMuteSeat(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/accept_invite/")
    fun roomAcceptInvite(@Path("id") id: String): Observable<ResBody<DataList<MessageEntity>>>

    /**
     * `editGlobalPacket` (POST) and `getGlobalPacketDetail` (GET) share one path and parse into
     * different models.
     */
    @POST("wealth/{item_id}/item_packet/")
    fun editGlobalPacket(@Path("item_id") itemId: String, @Body data: Map<String, Any>): Observable<ResBody<DataGlobalPacketResult>>

    @GET("wealth/{item_id}/item_packet/")
    fun getGlobalPacketDetail(@Path("item_id") itemId: String): Observable<ResBody<DataGlobalPacket>>

    @PUT("group/{group_id}/edit_settings/")
    fun configGroupSetting(@Path("group_id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataGroup>>

    @HTTP(method = "DELETE", path = "quick_order/{id}/", hasBody = true)
    fun cancelQuickOrder(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @GET("user/block_list/")
    fun blockList(@Query("next") next: String?): Observable<ResBody<DataList<User>>>

    /**
     * `next` is a non-null `String`, so callers must always pass it.
     */
    @GET("feed/post/{id}/comments/")
    fun comments(@Path("id") postId: String, @Query("next") next: String): Observable<ResBody<DataList<PostComment>>>

    @GET("room/{id}/gift_record/")
    fun roomGiftRecords(@Path("id") id: String, @Query("next") next: String?): Observable<ResBody<DataList<RoomGiftRecord>>>

    /**
     * `roomHangupCall` takes a body, while `roomHangupMyCall` and `roomHangupMySeat` send only the
     * room id.
     */
    @POST("room/{id}/hangup_call/")
    fun roomHangupCall(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/hangup_my_call/")
    fun roomHangupMyCall(@Path("id") id: String): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/hangup_my_seat/")
    fun roomHangupMySeat(@Path("id") id: String): Observable<ResBody<DataList<MessageEntity>>>

    @POST("room/{id}/revoke_message/")
    fun revokeMessage(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    @POST("other/other/fallback_link/")
    fun deeplinkFallback(@Body params: Map<String, Any>): Observable<ResBody<DataDeepLink>>

    @POST("room/{id}/fake_message/")
    fun fakeMessage(@Path("id") id: String, @Body data: Map<String, Any>): Observable<ResBody<Any>>

    /**
     * The GET passes the room as a query value, while the PUT below sends everything in its body.
     */
    @GET("wealth/room_privileges/")
    fun roomPrivileges(@Query("room_id") roomId: String): Observable<ResBody<RoomPrivilegeSetting>>

    @PUT("wealth/room_privileges/")
    fun updateRoomPrivileges(@Body params: Map<String, Any>): Observable<ResBody<RoomPrivilegeSetting>>

    @PUT("wealth/wealth_settings/")
    fun updateWealthSettings(@Body params: Map<String, Any>): Observable<ResBody<WealthSetting>>

    @GET("wealth/wealth_settings/")
    fun wealthSettings(): Observable<ResBody<WealthSetting>>

    @GET("wealth/shout_card/")
    fun shoutCardDetail(@Query("item_id") itemId: String): Observable<ResBody<DataShoutCard>>

    @POST("wealth/shout_card/")
    fun submitShoutCard(@Body params: Map<String, Any>): Observable<ResBody<DataShoutCard>>

    /**
     * Snatching POSTs a body to `snatch_order/` and parses a single `PairOrder`. The two reads
     * below return lists.
     */
    @POST("snatch_order/")
    fun snatchQuickOrder(@Body data: Map<String, Any>):Observable<ResBody<PairOrder>>
    @GET("quick_order/{id}/quick_order_pair/")
    fun quickOrderPair(@Path("id")id:String):Observable<ResBody<DataList<SnatchOrder>>>
    /**
     * `quick_order_id` defaults to null, so the filter is added only when an id is passed.
     */
    @GET("user/{user_id}/snatch_order_list/")
    fun pairOrderList(@Path("user_id")userId:String,@Query("quick_order_id")quickOrderId: String? = null):Observable<ResBody<DataList<PairOrder>>>

}
