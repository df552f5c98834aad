/*
 * Shows one mount entry by playing its effect on the shared effect view of the parent
 * MountHUDView, and reports back through onComplete. start decides whether an effect plays at all.
 * The parent then forwards effect callbacks to the cell through onSVGAPlayFinish or
 * onSVGALoadError, and both paths end in dismiss.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.widget.LinearLayout
import com.umeng.analytics.MobclickAgent
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataUserMount
import com.quadabex.fellow.util.ToastUtil

class MountCellBaseView(
        val mount: DataUserMount,
        context: Context) : LinearLayout(context) {

    companion object {
        /**
         * Shared by all cells and only ever grows, so each new cell gets a distinct cellID, which
         * the parent uses as its visibleRect key.
         */
        var globalID = 0
    }

    fun show() {

    }

    /**
     * The first cell gets 1 because the counter is pre-incremented.
     */
    var cellID: Int = ++globalID
    var isSVGAGift = false
    var playingSVGA = false

    /**
     * Null when the cell's parent is not a MountHUDView or that view has no vapView, in which case
     * playVAP does nothing.
     */
    val vapView: VAPEffectView?
        get() = (parent as? MountHUDView)?.vapView

    var onComplete: (() -> Unit)? = null

    fun start(delay: Long) {

        isSVGAGift = true
        playingSVGA = true
        // With no effect URL the cell still completes after the 100 ms in delayDismiss, so the
        // parent frees the slot.
        if (mount.effect.isNullOrEmpty()) {
            isSVGAGift = false
            playingSVGA = false
            delayDismiss()
        } else {
            playVAP(mount.effect!!, mount.effect_kw)
        }
        invisible()
        // With delay 0 the cell is hidden only until the next turn of the main message loop.
        postDelayed({
            visible()
            if (parent != null) {
                show()
            }
        }, delay)

    }

    fun playVAP(url: String, kw:Map<String,String>?) {
        vapView?.visible()
        vapView?.play(url, kw)
    }


    fun onSVGAPlayFinish() {
        // Guard so a second finish callback does not dismiss again, since the parent forwards
        // finish to every cell child.
        if (playingSVGA) {
            playingSVGA = false
            dismiss()
        }
    }

    /**
     * The cell is dismissed 100 ms later, and the effect URL and keywords are reported to
     * analytics.
     */
    fun onSVGALoadError() {
        delayDismiss()
        playingSVGA = false
        ToastUtil.debug("SVGALoadError")
        MobclickAgent.reportError(context, "SVGError user:${CacheManager.getUserId()}->${mount.effect}, ${mount.effect_kw}");
    }

    private fun delayDismiss() {
        postDelayed({
            dismiss()
        }, 100)
    }

    /**
     * The cell is not removed from its parent here; only the onComplete set by the parent runs.
     */
    fun dismiss() {
        onComplete?.invoke()
    }
}
