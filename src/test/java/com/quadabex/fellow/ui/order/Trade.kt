package com.quadabex.fellow.ui.order

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.util.OSSUtil
import com.quadabex.fellow.viewWithText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the service, order, quick order and report tests share. */
object Trade {

    /** Logs in a new account of [phone] as the app keeps its user, with the content rules read. */
    fun user(phone: String, nickname: String): User {
        StubServer.seedAccount(phone, "pw$phone", nickname, "g")
        val user = ApiService.api.login(mapOf("phone" to phone, "password" to "pw$phone")).blockingFirst().data!!
        CacheManager.saveCacheUser(user)
        ApiService.api.readReviewRules(mapOf("position" to "service")).blockingFirst()
        return user.also { it.rules = null; CacheManager.saveCacheUser(it) }
    }

    fun use(user: User) = CacheManager.saveCacheUser(user)

    fun png(width: Int, height: Int): File = File.createTempFile("pic", ".png").also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /** A service of the current user in [channel] with one picture, uploaded as the app uploads. */
    fun publish(name: String, price: Int, channel: String = "1"): Service {
        OSSUtil.init(ApiService.api.getAliosToken().blockingFirst().data!!)
        val picture = OSSUtil.uploadAttachment(Attachment(url = null, path = png(2, 2).path, media_type = Attachment.IMAGE))
        return ApiService.api.createService(mapOf("channel_id" to channel, "name" to name, "price" to price,
            "description" to "关于$name", "attachment" to listOf(picture))).blockingFirst().data!!
    }

    /** The screen [from] started last, made and shown. */
    inline fun <reified A : Activity> next(from: Activity): A {
        awaitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(A::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /** The row of [list] that shows [text]. */
    fun row(list: ViewGroup, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { viewWithText(it, text) != null }

    /** The server's refusal of [call]. */
    fun refusal(call: () -> Any?): NetworkException = try {
        call()
        throw AssertionError("not refused")
    } catch (e: RuntimeException) {
        (e.cause ?: e) as NetworkException
    }

    /** The user has let the app read pictures and record. */
    fun allowMedia() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /** The gallery that a tap opened hands back [pictures]. */
    fun gallery(vararg pictures: File) {
        PictureSelectionConfig.listener.onResult(pictures.map {
            LocalMedia().apply { path = it.path; realPath = it.path; mimeType = "image/png" }
        }.toMutableList())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
