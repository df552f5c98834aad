/*
 * Layers a zoomable PhotoView, a PlayerView and a close button in one frame. The thumbnail sits
 * beneath the video surface, and the button is pinned to the top-start corner. setMedia loads the
 * thumbnail through GlideUtil, using an already cached bitmap as placeholder when one is given. It
 * then hands the media url to the player and either starts or pauses it. Clicks on the close
 * button are forwarded to onBackListener, while pausePlayer and releasePlayer pass lifecycle calls
 * on to the player.
 */
package com.quadabex.sm.widget.photoPreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.imageResource

class PreviewVideoView(context: Context) : FrameLayout(context) {
    val photoView = PhotoView(context)
    private val playerView = PlayerView(context)
    private val back: ImageView

    private var mCustomLongClickListener: OnClickListener? = null

    init {
        with(photoView){
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        addView(photoView)

        with(playerView){
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        // Added after photoView so the player is drawn above the image.
        addView(playerView)

        back = ImageView(context)
        with(back) {
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                marginStart = 30.dp
                topMargin = 30.dp
            }
            imageResource = R.mipmap.camera_icon_close
        }
        addView(back)

        // The listener is read at click time, so it may be set after construction; while it is
        // null the click does nothing.
        back.onClick {
            onBackListener?.onClick(back)
        }
    }

    @JvmField
    var onBackListener: OnClickListener? = null

    /**
     * Feeds each touch event to a gesture detector and calls onLongClick on a long press;
     * subclasses override onLongClick.
     */
    open inner class OnLongTouchListener(context: Context) : OnTouchListener {
        private val mDetector: GestureDetectorCompat =
            GestureDetectorCompat(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onLongPress(e: MotionEvent) {
                        onLongClick()
                        super.onLongPress(e)
                    }
                })

        open fun onLongClick() {

        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            mDetector.onTouchEvent(event)
            // Returning false leaves the event unconsumed, so other touch handling on the view
            // still runs.
            return false
        }
    }

    fun pausePlayer(){
        playerView.pause()
    }

    /**
     * Stops playback before destroying the render view.
     */
    fun releasePlayer(){
        playerView.stop()
        playerView.release()
    }

    /**
     * media.url must be non-null, because the !! below throws otherwise. Calling this again
     * replaces both the image and the player's url.
     */
    fun setMedia(media: SmMedia, cached: Bitmap?, autoPlay: Boolean, fragment: DialogFragment?){
        var options = RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .optionalCenterCrop()
            .override(Target.SIZE_ORIGINAL)

        // The cached bitmap is shown while the "hd" image loads.
        if(cached != null){
            options = options.placeholder(BitmapDrawable(resources, cached))
        }

        GlideUtil.loadPhoto(context, photoView, media.thumb, "hd", null, options)

        playerView.setDataSource(media.url!!)

        // With autoPlay false, pause() shows the play button. Since setDataSource has just stopped
        // playback, the video waits for a tap.
        if(autoPlay){
            playerView.resume()
        }else{
            playerView.pause()
        }
    }

    /**
     * 设置自定义长按操作
     */
    fun setCustomLongClickListener(listener: OnClickListener?) {
        mCustomLongClickListener = listener
    }
}
