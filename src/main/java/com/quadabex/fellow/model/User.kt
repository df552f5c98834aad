/*
 * Holds a user record that Gson fills from JSON and that Parcelize lets travel between Android
 * components, plus helpers that turn it into display data. Most display logic starts from the
 * badges list: honor pulls the numbers after the wealth_, vip_ and host_ prefixes, and isVip and
 * decorateBadges read them to pick colors and icons. The levelBg gradient tables style the
 * wealth-level view. The object can also sit as a span in editable text, and isDirty checks
 * whether the covered text still reads "@" + nickname + " ". Ownership checks and remark lookups
 * read shared state from CacheManager and UserRemarkManager, keyed by id.
 */
package com.quadabex.fellow.model

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Parcelable
import android.text.Spannable
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.annotations.SerializedName
import com.iyao.eastat.span.DataBindingSpan
import com.iyao.eastat.span.DirtySpan
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.manager.UserRemarkManager
import com.quadabex.fellow.ui.setting.VIPActivity
import com.quadabex.fellow.util.DateUtil
import com.quadabex.taowo.R
import kotlinx.parcelize.Parcelize
import kotlin.math.pow
import java.util.Calendar

/**
 * Parcelize generates the Parcelable code from the constructor properties only, so computed values
 * such as honor or localRemark are never parceled and are rebuilt after unparceling.
 */
@Parcelize
class User(
        var id: String = "",
        val uid: Int?=null,
        val sid: Int?=null,
        val device_uid: Int?=null,
        var nickname: String = "",
        var gender: String?=null,
        var birthday: String? = "",
        var avatar: String?=null,
         var phone: String? = "",
        var auth_token: String? = "",
        var last_active: Double? = null,
        var badges: ArrayList<String>? = null,
        var im_id: String? = null,
        var im_token: String? = null,
        var id_config: IDConfig? = null,
        var highlights: UserHighlight? = null,
        var bio: String? = null,
        var like_count: Int? = null,
        var be_like_count: Int? = null,
        var visit_count: Int? = null,
        var be_visited_count: Int? = null,
        var is_like: Boolean? = null,
        var is_block: Boolean? = null,
        var warning: UserWarning? = null,
        var post_admin: List<PostAdmin>? = null,
        var cmt_admin: List<PostAdmin>? = null,
        var id_authed: Boolean? = null,
        var playing_room:String?=null,
        var remark: String?=null,
        var link: String? = null,
        var real_wealth_level:Int?=null,
        var gift_count:Int?=null,
        var gifts:List<Gift>?=null,
        var circles: UserCircle? = null,
        var groups: UserGroup? = null,
        var h_live:Boolean?=null,
        var share:DataMineBanner?=null,
        var fans:String?=null,
        var tags:String?=null,
        @SerializedName("settings") var settings: UserUrlSetting?=null,
        var rules: ReviewRulesAlert?=null,
        var is_mystery: Boolean? = null,
        var host: UserHostInfo? = null,
        var room_extra: UserRoomExtra? = null
): Parcelable, DataBindingSpan,DirtySpan {
    // getSpanStart and getSpanEnd return -1 for a span that is not attached, so a detached span
    // reports clean. With nickname "Ann", a span over "@Ann " is clean, while "@An " or "@Ann"
    // without the trailing space is dirty.
    override fun isDirty(text: Spannable): Boolean {
        val start = text.getSpanStart(this)
        val end = text.getSpanEnd(this)
        return start >= 0 && end >= 0 && text.subSequence(start, end).toString() != "@$nickname "
    }

    // id is a non-null String, so when no user is cached the comparison with null is false rather
    // than a match.
    fun isMine() = id == CacheManager.user?.id
    // The explicit JVM name keeps this getter from clashing with the isMine() function, which
    // would otherwise compile to the same JVM signature.
    @get:JvmName("isMineProperty") val isMine: Boolean get() = isMine()

    // The second check also counts the currently active mystery identity as the caller's own; if
    // either cached object is null, that half is false.
    fun isMineOrMystery() = id == CacheManager.user?.id || id == CacheManager.getCurrentMystery()?.user_id

    // An empty stored remark falls back to the nickname just like a missing one, so callers always
    // get a displayable name.
    fun remark() = UserRemarkManager.userRemarkMap.get(this.id).let {
        if (it.isNullOrEmpty()) this.nickname else it
    }
    // Unlike remark(), this never falls back to the nickname: a missing entry yields "", so
    // callers can tell whether a remark is set.
    val localRemark get() = UserRemarkManager.userRemarkMap.get(this.id) ?: ""

    val isRankHidden: Boolean get() {
        return this.id.startsWith("hidden")
    }

    // Null fields stay in the map as null entries rather than being dropped, and the badges list
    // is stored by reference, not copied.
    fun toSimpleMap(): java.util.HashMap<String, Any?> {
        return hashMapOf(
                "id" to id,
                "uid" to uid,
                "nickname" to nickname,
                "avatar" to avatar,
                "gender" to gender,
                "im_id" to im_id,
                "bio" to bio,
                "birthday" to birthday,
                "badges" to badges
        )
    }

    // Each call rebuilds honor by scanning every badge.
    fun isVip() = honor.vip > 0

    // Reads the number after "_" in badges prefixed with wealth_, vip_ or host_.
    val honor: UserHonor get() = UserHonor().also { honor ->
        badges?.forEach {
            when {
                it.startsWith("wealth_") -> {
                    it.split("_")[1].toInt().let {
                        honor.level = it
                    }
                }
                it.startsWith("vip_") -> {
                    it.split("_")[1].toInt().let {
                        honor.vip = it
                    }
                }
                it.startsWith("host_") -> {
                    it.split("_")[1].toInt().let{
                        honor.host = it
                    }
                }
            }
        }
    }

    // Every view parameter is optional and null views are skipped, so callers can decorate any
    // subset. honor is read once here to avoid rescanning badges for each view.
    fun decorateBadges(
        tvName: TextView? = null,
        impVip: ImageView? = null,
        tvWealthLevel: TextView? = null,
        defaultNameColor: Int = 0xff222222.toInt()
    ) {
        val honor = this.honor
        val vip = honor.vip

        tvName?.setTextColor(if (vip > 0) 0xfff74c31.toInt() else defaultNameColor)
        // The click listener is attached even when the icon ends up hidden.
        impVip?.setOnClickListener {
            VIPActivity.start(it.context)
        }
        // Only 3 and 12 get dedicated icons and 0 hides the view; any other value, including 1 or
        // a negative number, shows the 1m icon.
        when (vip) {
            3 -> {
                impVip?.visible()
                impVip?.setImageResource(R.mipmap.ic_vip_3m)
            }

            12 -> {
                impVip?.visible()
                impVip?.setImageResource(R.mipmap.ic_vip_12m)
            }

            0 -> {
                impVip?.gone()
            }

            else -> {
                impVip?.visible()
                impVip?.setImageResource(R.mipmap.ic_vip_1m)
            }
        }
        val level = honor.level
        // Level 0 hides the view but still sets its text and background, using levelBg with
        // grayZero left false.
        tvWealthLevel?.text = level.toString()
        tvWealthLevel?.goneIf(level == 0)
        tvWealthLevel?.background = levelBg(level)
    }

    // Users are considered equal when their ids match.
    override fun equals(other: Any?): Boolean {
        // A non-User argument makes the cast yield null, which never equals the non-null id.
        // hashCode below hashes the same id, so sets and maps deduplicate users by id.
        return id == (other as? User)?.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {

        /**
         * Returns how much is still needed for the next level. For level 2 and above the target is
         * 2^(level-2)*10*2. For example, level 3 with levelData 30 needs 40 - 30 = 10. Level 0
         * always returns 1, whatever levelData is.
         */
        fun nextLevelValue(level: Int, levelData: Int) = when {
            level == 0 -> 1
            level == 1 -> 10 - levelData
            else -> 2.0.pow((level - 2)).toInt() * 10 * 2 - levelData
        }

        /**
         * Gives progress through the current band, which runs from base = 2^(level-2)*10 up to
         * twice that. For level 3 with levelData 30, base is 20 and the result is (30-20)/20 =
         * 0.5. The result is not clamped, so data below base gives a negative value.
         */
        fun nextLevelPercent(level: Int, levelData: Int) = when {
            level == 0 -> 0F
            level == 1 -> levelData / 10F
            else -> {
                val base = 2.0.pow((level - 2)).toInt() * 10
                (levelData - base) * 1F / base
            }
        }


        /**
         * Bands are 0, 1–5, 6–10, 11–15 and 16–20. Anything else, including negative levels, gets
         * the three-stop gradient.
         */
        fun liveLevelBg(level: Int, radius: Float = 7f.dp): Drawable {
            return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, null).also {
                it.cornerRadius = radius
                when (level) {
                    0 -> it.setColors(intArrayOf(0xffdadada.toInt(), 0xffdadada.toInt()))
                    in 1..5 -> it.setColors(intArrayOf(0xffff8ccd.toInt(), 0xffff8ccd.toInt()))
                    in 6..10 -> it.setColors(intArrayOf(0xffff69be.toInt(), 0xffff61bb.toInt()))
                    in 11..15 -> it.setColors(intArrayOf(0xfffc20be.toInt(), 0xfffb2cf4.toInt()))
                    in 16..20 -> it.setColors(intArrayOf(0xffff055e.toInt(), 0xffff1ebd.toInt()))
                    else -> it.setColors(intArrayOf(0xffff055f.toInt(), 0xffad00ff.toInt(), 0xff182d9d.toInt()))
                }
            }
        }

        fun liveLevelIcon(level: Int?, isBig: Boolean): Int {
            // A null level counts as 0, so zero, negative and unknown levels all get the _h icons;
            // isBig only chooses the size.
            return if ((level ?: 0) > 0) {
                if (isBig) R.mipmap.icon_host_grade_big else R.mipmap.icon_host_grade
            } else {
                if (isBig) R.mipmap.icon_host_grade_big_h else R.mipmap.icon_host_grade_h
            }
        }

        /**
         * Level 0 uses the same stops as level 1 unless grayZero is set. Levels above 20, and
         * negative ones, fall to the six-stop case.
         */
        fun levelBg(level: Int, radius: Float = 7f.dp, grayZero: Boolean = false): Drawable {
            return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, null).also {
                it.cornerRadius = radius
                when (level) {
                    0 -> {
                        if (grayZero){
                            it.setColors(intArrayOf(0xffc7c7c7.toInt(), 0xffc7c7c7.toInt()))
                        }else{
                            it.setColors(intArrayOf(0xfffddc6d.toInt(), 0xfffec22e.toInt()))
                        }
                    }
                    1 -> it.setColors(intArrayOf(0xfffddc6d.toInt(), 0xfffec22e.toInt()))
                    2 -> it.setColors(intArrayOf(0xfffec639.toInt(), 0xfffebc5b.toInt()))
                    3 -> it.setColors(intArrayOf(0xfffdbc5b.toInt(), 0xfffdad41.toInt()))
                    4 -> it.setColors(intArrayOf(0xfffdad41.toInt(), 0xfffea12c.toInt()))
                    5 -> it.setColors(intArrayOf(0xfffea12d.toInt(), 0xfffd9130.toInt()))
                    6 -> it.setColors(intArrayOf(0xffff6649.toInt(), 0xffff9f49.toInt(), 0xffff8200.toInt()))
                    7 -> it.setColors(intArrayOf(0xFFFF6649.toInt(), 0xFFFF8C49.toInt(), 0xFFFF6F00.toInt()))
                    8 -> it.setColors(intArrayOf(0xFFFF6649.toInt(), 0xFFFF6F02.toInt(), 0xFFFF6548.toInt()))
                    9 -> it.setColors(intArrayOf(0xFFFF6649.toInt(), 0xFFE72800.toInt()))
                    10 -> it.setColors(intArrayOf(0xFFFF6649.toInt(), 0xFFE72800.toInt()))
                    11 -> it.setColors(intArrayOf(0xFFfc047e.toInt(), 0xFFd80e7a.toInt(), 0xFFf43291.toInt()))
                    12 -> it.setColors(intArrayOf(0xffd80da4.toInt(), 0xfff53391.toInt()))
                    13 -> it.setColors(intArrayOf(0xfff633bd.toInt(), 0xffbe0ea2.toInt()))
                    14 -> it.setColors(intArrayOf(0xffdd39e3.toInt(), 0xffac12ae.toInt()))
                    15 -> it.setColors(intArrayOf(0xffd139e3.toInt(), 0xff9c12ae.toInt()))
                    16 -> it.setColors(intArrayOf(0xff9f14b1.toInt(), 0xffb726b0.toInt()))
                    17 -> it.setColors(intArrayOf(0xffb827b1.toInt(), 0xff710971.toInt()))
                    18 -> it.setColors(intArrayOf(0xff9b27b8.toInt(), 0xff5a0971.toInt()))
                    19 -> it.setColors(intArrayOf(0xff7327b8.toInt(), 0xff410971.toInt()))
                    20 -> it.setColors(intArrayOf(0xff5627b8.toInt(), 0xff1b0971.toInt()))
                    else -> {
                        it.setColors(intArrayOf(0xfff9d327.toInt(), 0xffff9300.toInt(), 0xfff35656.toInt(), 0xff980093.toInt(), 0xff3c1fed.toInt(), 0xff33007b.toInt()))
                        // Only this branch changes direction; every other case keeps the
                        // LEFT_RIGHT orientation given to the constructor.
                        it.orientation = GradientDrawable.Orientation.TL_BR
                    }
                }
            }
        }


    }
}

val User.age: Int
    get() {
        // TextUtils.isEmpty is true for null as well as "", so the !! below only runs on non-empty
        // text.
        if (TextUtils.isEmpty(birthday)) return 0
        // The result is computed from year, month and day-of-month differences against the current
        // system clock.
        val date = DateUtil.parse(birthday!!, "yyyy-MM-dd")
        val cl = Calendar.getInstance()
        cl.time = date
        val now = Calendar.getInstance()
        val yearNow = now.get(Calendar.YEAR)
        val yearBirth = cl[Calendar.YEAR]
        var age = yearNow - yearBirth
        val monthNow = now.get(Calendar.MONTH)
        val monthBirth = cl[Calendar.MONTH]
        // A birth month later than the current month means the birthday has not come yet this
        // year, hence the decrement in the else branch.
        if (monthNow >= monthBirth) {
            val dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH)
            val dayOfMonthBirth = cl[Calendar.DAY_OF_MONTH]
            // the day only matters within the birth month
            if (monthNow == monthBirth && dayOfMonthNow < dayOfMonthBirth) {
                age--
            }
        } else {
            age--
        }
        return age
    }

// level of the last "wealth_<n>" badge, 0 if none or unparsable
val User.wealthLevel: Int
    get() {
        // toIntOrNull means a bad suffix never throws, but a later unparsable wealth badge resets
        // an earlier valid level to 0.
        var level = 0
        badges?.let {
            for (item in it) {
                if (item.startsWith("wealth_")) {
                    level = item.split("_")[1].toIntOrNull() ?: 0
                }
            }
        }
        return level
    }

/**
 * Only the codes "b" and "g" map to labels; null or any other value gives "".
 */
val User.genderText
    get() = when (gender) {
        "b" -> "男"
        "g" -> "女"
        else -> ""
    }

/*
 * Function forms of the properties above, as the callers use them (user.getGenderText(),
 * user.getWealthLevel(), user.age()).
 */

fun User.age(): Int = age

/**
 * Without the renamed JVM name, this function and the wealthLevel property getter would both
 * compile to a static getWealthLevel(User). Kotlin callers still use getWealthLevel().
 */
@JvmName("wealthLevelOf")
fun User.getWealthLevel(): Int = wealthLevel

/**
 * Renamed for the same reason as above, to avoid a clash with the genderText getter's JVM
 * signature.
 */
@JvmName("genderTextOf")
fun User.getGenderText(): String = genderText
