/*
 * Plays a frame animation cut from a single sprite-sheet bitmap. Assigning `sprite` clears the
 * state and loads the sheet with Glide. A result that still matches the current sprite's url is
 * stored and starts an Rx interval that calls `playNext` every `sprite.duration` ms. `playNext`
 * steps through `sprite.sequence`, or through 0 until `frames`, and `onDraw` cuts that cell from
 * the sheet by column and row and stretches it over the view. Detaching stops the ticker and
 * reattaching restarts it once a bitmap exists. A non-looping sprite sets `has_played` when it
 * ends, so a later bind shows its last frame without replaying.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.model.MessageSprite
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.max

class SpriteFrameView(context: Context, attrs: AttributeSet?): View(context, attrs) {
    companion object {
        /**
         * A counter shared by every instance; each view takes the next value for its log lines.
         */
        var id = 0
    }

    /**
     * When true, `onDraw` fills a circle with the sprite's `bg_color` behind the frame.
     */
    var showBgColor = false
    /**
     * When true, the view detaches itself when the image fails to load or a non-looping sprite
     * ends.
     */
    var removeOnFinished: Boolean = false
    var sprite: MessageSprite? = null
        set(value) {
            field = value
            reload()
        }

    private var bitmap2: Bitmap? = null
    var bitmap: Bitmap?
        get() = bitmap2
        set(value) {
            bitmap2 = value
            invalidate()
        }

    /**
     * A value of -1 means no frame has been chosen yet, and `onDraw` draws nothing.
     */
    private var currentFrame = -1
    /**
     * The position within the sequence; -1 makes the first `playNext` land on index 0.
     */
    private var sequenceIndex = -1
    private var disposable: Disposable? = null
    private var srcFrame = Rect()
    private val dstFrame = Rect()
    private var _id = ++SpriteFrameView.id

    private fun reload() {
        // Clearing the bitmap blanks the view and also lets `onResourceReady` accept the new
        // sheet, since it only stores a result while `bitmap` is null.
        bitmap = null
        sequenceIndex = -1
        invalidate()
        Log.d("###", "$_id, reload, ${sprite?.url}")
        // The old ticker is stopped before loading so it cannot keep advancing frames for the new
        // sprite.
        stopAnimate()
        sprite?.let { current ->
            val url = current.url
            Glide.with(context)
                .asBitmap()
                .load(url)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Removal is posted to the view's queue rather than done inside the Glide
                        // callback. Returning false leaves Glide's own failure handling in place.
                        post {
                            if (removeOnFinished) {
                                this@SpriteFrameView.removeFromSuperview()
                            }
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Ignore results for a sprite that has since been replaced
                        if (url == sprite?.url) {
                            if (sprite != null && bitmap == null) {
                                // The url is checked again inside the posted block, because
                                // `sprite` can change between the callback and the moment the
                                // block runs.
                                post {
                                    sprite?.takeIf { it.url == url }?.let { latest ->
                                        bitmap = resource
                                        startAnimate(latest)
                                    }
                                }
                            }
                        }
                        return false
                    }
                })
                .submit()
        }
    }

    private fun startAnimate(sprite: MessageSprite) {
        Log.d("###", "$_id, startAnimate:" + currentFrame)
        // Any earlier interval is disposed so that two tickers never drive the same view.
        disposable?.dispose()
        disposable = Observable.interval(sprite.duration, TimeUnit.MILLISECONDS)
            .onMain()
            .subscribe {
                playNext(sprite)
            }
        // `Observable.interval` first emits after one period, so this direct call shows the first
        // frame at once. With a 100 ms duration, frames then change at 0, 100, 200 ms and so on.
        playNext(sprite)
    }

    private fun playNext(sprite: MessageSprite) {
        // With `frames` = 4 and no sequence, this yields [0, 1, 2, 3].
        val sequence = sprite.sequence?.takeIf { it.isNotEmpty() }
            ?: (0 until sprite.frames).toList()
        // A sprite that has already played jumps straight to its last frame and stops the ticker.
        if (sprite.has_played) {
            sequenceIndex = sequence.size - 1
            stopAnimate("HasPlayed")
        }
        else {
            sequenceIndex++
            if (sequenceIndex >= sequence.size) {
                // With a sequence of size 4, the index moves from 3 to 4. If `loop` is false it is
                // clamped back to 3 and playback stops; a null or true `loop` wraps it to 0.
                if (sprite.loop == false) {
                    sequenceIndex = sequence.size - 1
                    sprite.has_played = true
                    stopAnimate("Finished")
                    if (removeOnFinished) {
                        removeFromSuperview()
                    }
                } else sequenceIndex = 0
            }
        }
        val tmp = sequence[sequenceIndex]
        // A redraw is requested only when the shown frame actually changes.
        if (tmp != currentFrame) {
            currentFrame = tmp
            invalidate()
        }
    }

    private fun stopAnimate(reason: String? = null) {
        disposable?.dispose()
        disposable = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sprite?.let {
            if (bitmap != null) {
                // The ticker resumes only when the sheet is loaded and no ticker is running.
                if (disposable == null) startAnimate(it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimate("detachFromWindow")
    }

    override fun onDraw(canvas: Canvas?) {
        if (currentFrame < 0) return
        bitmap?.let { bg ->
            sprite?.let {
                if (showBgColor) {
                    it.bg_color?.let { colorStr ->
                        val bgColor = Color.parseColor(colorStr)
                        // The circle is centred at (width/2, width/2) with a radius 1dp larger
                        // than half the width.
                        canvas?.drawCircle(
                            (width / 2).toFloat(),
                            (width / 2).toFloat(),
                            (width / 2 + 1.dp).toFloat(),
                            Paint().apply{
                                style = Paint.Style.FILL
                                color = bgColor
                            })
                    }
                }
                // `max(1, …)` keeps a zero `column` or `row` from dividing by zero. For a 400×300
                // sheet with 4 columns and 3 rows, each step is 100×100.
                val wStep: Float = bg.width / max(1, it.column).toFloat()
                val hStep: Float = bg.height / max(1, it.row).toFloat()

                // Frames count across rows. With 4 columns, frame 6 is column 2, row 1, which
                // gives a source rect of (200, 100, 300, 200).
                val col = currentFrame % max(1, it.column)
                val row = currentFrame / max(1, it.column)
                srcFrame.left = (col * wStep).toInt()
                srcFrame.top = (row * hStep).toInt()
                srcFrame.right = ((col + 1) * wStep).toInt()
                srcFrame.bottom = ((row + 1) * hStep).toInt()

                dstFrame.left = 0
                dstFrame.top = 0
                // The cell is stretched over the whole view, so its aspect ratio follows the
                // view's, not the sheet's.
                dstFrame.right = width
                dstFrame.bottom = height

                val paint = Paint().apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                    isDither = true
                }

                canvas?.drawBitmap(bg, srcFrame, dstFrame, paint)
            }

        }
    }
}
