/*
 * Loads avatars and other images into ImageViews with Glide, and skips the load when getActivity
 * finds an activity that isTerminated flags. Every loader first rewrites the URL with getFinalUrl
 * or an inline copy of its rule, which appends a size suffix such as HD or THUMB to URLs ending in
 * '!'. Avatars get a default drawable chosen by gender, used as both placeholder and error image.
 * loadImage and loadPhoto instead attach a listener that shows a fallback drawable only when the
 * first root cause of the failure is FileNotFoundException. The top-level functions and the member
 * extension only forward to these members with fixed defaults.
 */
package com.quadabex.fellow.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.TransitionOptions
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.quadabex.fellow.ext.getActivity
import com.quadabex.fellow.ext.isTerminated
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R
import java.io.FileNotFoundException

object GlideUtil {

    /**
     * Size suffixes appended after a trailing '!' in an image URL; THUMB and STHUMB hold the same
     * value.
     */
    const val HD = "hd"
    const val THUMB = "mthumb"
    const val STHUMB = "mthumb"

    @JvmStatic
    fun loadUserAvatar(
        context: Context,
        imageView: ImageView,
        user: User?,
        gender: String? = null,
        size: String = THUMB
    ) {
        // A null user passes a null avatar and a null gender, so loadAvatar falls to its else
        // branch and uses the male default drawable.
        loadAvatar(context, imageView, user?.avatar, user?.gender, size)
    }

    @JvmStatic
    fun loadAvatar(
        context: Context,
        imageView: ImageView,
        avatar: String?,
        gender: String? = null,
        size: String = THUMB,
        bitmapTransformation: Transformation<Bitmap>? = null,
        largePlaceholder: Boolean = false //使用大的默认头像
    ) {
        // The request is skipped when the context resolves to an activity that isTerminated
        // reports on; a context with no activity still loads.
        val activity = getActivity(context)
        if (activity != null && isTerminated(activity)) return
        val finalUrl = getFinalUrl(avatar, size)

        // 'g' picks the female drawable, while 'b' and any other value, null included, pick the
        // male one; largePlaceholder switches both to the big variants.
        val default = when (gender) {
            "g" -> if (largePlaceholder) R.mipmap.head_big_woman else R.mipmap.head_default_woman
            "b" -> if (largePlaceholder) R.mipmap.head_big_man else R.mipmap.head_default_man
            else -> if (largePlaceholder) R.mipmap.head_big_man else R.mipmap.head_default_man

        }

        // RGB_565 uses half the memory per pixel of ARGB_8888 for opaque images; dontAnimate shows
        // the image in place of the placeholder without a cross-fade.
        val requestOptions = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
            .placeholder(default) //占位图
            .error(default) //加载失败图
            .centerCrop() //居中裁剪
            .dontAnimate()

        // Glide keeps one Bitmap transformation per options object, so this call takes the place
        // of the centerCrop set above rather than stacking with it.
        if (bitmapTransformation != null) {
            requestOptions.transform(bitmapTransformation)
        }

        Glide.with(context).load(finalUrl).apply(requestOptions).into(imageView)
    }

    /**
     * Appends size only to URLs whose last character is '!': 'a.jpg!' with 'hd' gives 'a.jpg!hd',
     * 'a.jpg!' with an empty size gives 'a.jpg', and 'a.jpg' is returned unchanged; a null url is
     * treated as an empty string.
     */
    fun getFinalUrl(url: String?, size: String): String {
        var result = url ?: ""
        if (result.lastIndexOf("!") == result.length - 1) {
            if (size.isNotEmpty()) {
                result += size
            } else {
                result = result.removeSuffix("!")
            }
        }
        return result
    }

    @JvmStatic
    fun loadImage(
        context: Context,
        imageView: ImageView,
        url: String?,
        size: String = HD,
        corner: Int = 0,
        options: RequestOptions? = null,
        error: Int = R.mipmap.post_pic_del,
        bitmapTransformation: Transformation<Bitmap>? = null,
        transitionOptions: TransitionOptions<*, Drawable>? = null
    ) {
        val activity = getActivity(context)
        if (activity != null && isTerminated(activity)) return
        val finalUrl = getFinalUrl(url, size)

        // Returning false from onResourceReady lets Glide put the drawable on the view as usual.
        val request =
            Glide.with(context).load(finalUrl).addListener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The error drawable is shown only for a missing file with a non-empty url,
                    // and returning true keeps Glide from applying its own failure handling to the
                    // target; every other failure returns false and goes through Glide's normal
                    // path.
                    val exception = e?.rootCauses?.firstOrNull()
                    if (exception is FileNotFoundException) {
                        if (!url.isNullOrEmpty()) {
                            imageView.setImageResource(error)
                            return true
                        }
                    }
                    return false
                }
            })

        // Caller options are used as the base when given, and format and dontAnimate are then set
        // on them whatever they held before.
        val requestOptions = options ?: RequestOptions()

        requestOptions.format(DecodeFormat.PREFER_RGB_565)
        // CenterCrop runs before RoundedCorners, so the image is cropped to the view before its
        // corners are rounded with a radius of corner pixels; a bitmapTransformation set below
        // takes the place of this pair.
        if (corner > 0) {
            requestOptions.transform(CenterCrop(), RoundedCorners(corner))
        }
        if (bitmapTransformation != null) {
            requestOptions.transform(bitmapTransformation)
        }
        requestOptions.dontAnimate()

        val r = request.apply(requestOptions)

        if (transitionOptions != null) {
            r.transition(transitionOptions)
        }

        r.into(imageView)
    }

    /**
     * Context-receiver form, for callers importing GlideUtil.loadAvatar (`context.loadAvatar(view, url, gender, sub)`).
     */
    fun Context.loadAvatar(imageView: ImageView, avatar: String?, gender: String? = null, sub: String = THUMB) {
        // Forwards sub as the size; the placeholder is the small variant and no extra
        // transformation is applied.
        loadAvatar(this, imageView, avatar, gender, sub)
    }

    @JvmStatic
    fun loadPhoto(
        context: Context,
        imageView: ImageView,
        photoUrl: String?,
        size: String,
        placeholder: Int? = null,
        options: RequestOptions? = null,
        listener: RequestListener<Drawable>? = null,
    ) {
        val activity = getActivity(context)
        if (activity != null && isTerminated(activity)) return

        // Uses the same suffix rule as getFinalUrl but has no empty-size case: a URL ending in '!'
        // gets size appended as it is, and a null URL reaches Glide unchanged.
        val finalUrl = if (photoUrl != null && photoUrl.lastIndexOf("!") == photoUrl.length - 1) {
            photoUrl + size
        } else {
            photoUrl
        }

        val requestBuilder = Glide.with(context).load(finalUrl)
        // The caller's listener is registered before the internal one added below.
        if (listener != null) {
            requestBuilder.addListener(listener)
        }
        if (options != null) {
            requestBuilder.apply(options)
        }
        // The placeholder is set after options, so it overrides any placeholder those options
        // carried.
        if (placeholder != null) {
            requestBuilder.placeholder(placeholder)
        }
        requestBuilder.addListener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // A FileNotFoundException root cause always sets post_pic_del here, whatever the
                // URL, and returns true so Glide leaves the target alone.
                val exception = e?.rootCauses?.firstOrNull()
                if (exception is FileNotFoundException) {
                    imageView.setImageResource(R.mipmap.post_pic_del)
                    return true
                }
                return false
            }
        })

        requestBuilder.into(imageView)
    }
}

/*
 * Top-level forms of the GlideUtil loaders for the files that import util.loadAvatar/loadImage;
 * they delegate to the GlideUtil members.
 */

fun loadAvatar(
    context: Context,
    imageView: ImageView,
    avatar: String?,
    gender: String? = null,
    size: String = GlideUtil.THUMB
) {
    GlideUtil.loadAvatar(context, imageView, avatar, gender, size)
}

/**
 * JvmName is needed because this extension compiles to a static loadAvatar(Context, ImageView,
 * String, String, String), the same JVM signature as the top-level function above.
 */
@JvmName("contextLoadAvatar")
fun Context.loadAvatar(imageView: ImageView, avatar: String?, gender: String? = null, sub: String = GlideUtil.THUMB) {
    GlideUtil.loadAvatar(this, imageView, avatar, gender, sub)
}

/**
 * Relies on loadImage's defaults: no rounded corners, no extra options, and post_pic_del as the
 * missing-file image.
 */
fun Context.loadImage(imageView: ImageView, url: String?, size: String = GlideUtil.HD) {
    GlideUtil.loadImage(this, imageView, url, size)
}
