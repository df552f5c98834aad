/*
 * An abstract gift banner cell that picks a full-screen effect for its gift, hides itself for a
 * given delay and then reveals itself through the subclass's show(). The cell reaches its effect
 * views through its grandparent, which must be a GiftHUDView. start() prefers an effect URL, which
 * goes to the VAP view, and otherwise an animation URL, which the SVGA parser decodes with a
 * completion object given this cell. If the gift has neither, the cell dismisses itself after two
 * seconds. The playingSVGA flag is shared by start, onSVGAPlayFinish and onSVGALoadError, so
 * finishing only leads to dismiss() once.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.widget.LinearLayout
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.util.ToastUtil
import java.net.URL

abstract class GiftCellBaseView(val gift: Gift, context: Context) : LinearLayout(context) {
    companion object {
        /**
         * Shared by every cell and incremented in each init, so cellID numbers cells 1, 2, 3… in
         * creation order.
         */
        var globalID = 0
    }

    var onComplete: (() -> Unit)? = null
    var isSVGAGift: Boolean = false
    /**
     * Set in start and cleared on finish or load error; onSVGAPlayFinish dismisses only while it
     * is still true.
     */
    var playingSVGA = false
    open var targetHeight: Int = 60.dp
    var cellID = 0

    init {
        cellID = ++globalID
    }

    /**
     * Returns null when the cell is detached or sits in another hierarchy, and the effect calls
     * then do nothing.
     */
    fun getSvgaView(): SVGAImageView? {
        return when (parent?.parent) {
            is GiftHUDView -> (parent?.parent as GiftHUDView).svgaImageView
            else -> null
        }
    }

    fun getVapView(): VAPEffectView? {
        return when (parent?.parent) {
            is GiftHUDView -> (parent?.parent as GiftHUDView).vapView
            else -> null
        }
    }

    fun start(delay: Long) {
        isSVGAGift = true
        playingSVGA = true
        // A sender that is null or not mine-or-mystery gets effect; otherwise my_effect is used,
        // and an empty my_effect falls back to effect.
        val effect = (if (gift.from?.isMineOrMystery() != true) gift.effect else gift.my_effect).let {
            if (it.isNullOrEmpty()) {
                gift.effect
            } else {
                it
            }
        }
        if (!effect.isNullOrEmpty()) {
            playVAP(effect!!)
        } else {
            // Reached only when there is no effect URL, so an animation plays only for gifts
            // without one.
            isSVGAGift = !gift.animation.isNullOrEmpty()
            if (isSVGAGift) {
                playSVGA(gift.animation!!)
            } else {
                playingSVGA = false
                delayDismiss()
            }
        }
        // If the cell is removed during the delay, parent is null and show() is skipped.
        invisible()
        postDelayed({
            visible()
            if (null != parent) {
                show()
            }
        }, delay)
    }

    fun playVAP(url: String) {
        getVapView()?.visible()
        getVapView()?.play(url)
    }

    private fun playSVGA(url: String) {
        SVGAParser.shareParser().decodeFromURL(URL(url), SafeSvgaParseCompletion(this))
    }

    fun startSVGAAnimation(drawable: SVGADrawable) {
        getSvgaView()?.let {
            it.visible()
            it.setImageDrawable(drawable)
            it.startAnimation()
        }
    }

    fun onSVGAPlayFinish() {
        if (playingSVGA) {
            playingSVGA = false
            dismiss()
        }
    }

    /**
     * Dismissal is scheduled before the flag is cleared, so a later finish call cannot dismiss a
     * second time.
     */
    fun onSVGALoadError() {
        delayDismiss()
        playingSVGA = false
        ToastUtil.debug("SVGALoadError")
        captureException("SVGError user:${CacheManager.getUserId()}->${gift.animation}")
    }

    private fun delayDismiss() {
        postDelayed({
            dismiss()
        }, 2000L)
    }

    /**
     * Subclasses run the entry animation here and, in dismiss, remove the cell and invoke
     * onComplete.
     */
    abstract fun show()
    abstract fun dismiss()
}
