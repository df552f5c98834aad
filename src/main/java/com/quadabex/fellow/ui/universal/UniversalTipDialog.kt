/*
 * Shows a centred tip card built from a UniversalTipMsg that newInstance stores in the arguments.
 * During initViews it registers itself in UniversalNotification.tipDialogRef, which lets the
 * notifier skip a duplicate tip or replace this one. dismissAnimated clears that reference only
 * while it still points here. When can_close is false, the close controls are hidden and drag,
 * background and cancel dismissal are turned off, leaving the done button as the way out.
 */
package com.quadabex.fellow.ui.universal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showIf
import com.quadabex.fellow.model.UniversalTipMsg
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import java.lang.ref.WeakReference
import org.jetbrains.anko.wrapContent

class UniversalTipDialog : BasePresentDialog() {
    /**
     * This is assigned in initViews before the dialog registers itself, so the notifier never
     * reads it uninitialised.
     */
    lateinit var msg: UniversalTipMsg

    override fun initViews() {
        super.initViews()

        // The dialog must come from newInstance; without the "msg" argument the !! throws.
        msg = arguments?.getParcelable("msg")!!
        UniversalNotification.tipDialogRef = WeakReference(this)

        val contentView = LayoutInflater.from(context).inflate(
            R.layout.dialog_universal_tip,
            null
        )
        contentView.apply {
            findViewById<TextView>(R.id.txtTitle).text = msg.title
            findViewById<TextView>(R.id.txtDesc).text = msg.subtitle
            findViewById<ImageView>(R.id.imgTip).let { iv ->
                iv.goneIf(msg.img.isNullOrEmpty())
                // The image is loaded only when goneIf left it visible, which means a non-empty
                // img was given.
                if (iv.visibility == View.VISIBLE) {
                    GlideUtil.loadImage(context, iv, msg.img, "hd")
                }
            }
            findViewById<TextView>(R.id.btnDone).text = msg.btn
            findViewById<ImageButton>(R.id.btnBack).let { btnBack ->
                btnBack.showIf(msg.can_close)
                findViewById<TextView>(R.id.txtClose).showIf(msg.can_close)
                if (!msg.can_close) {
                    enableDragDismiss = false
                    disableBgDismiss = true
                    isCancellable = false
                }
                btnBack.onClick {
                    dismissAnimated()
                }
            }

            findViewById<TextView>(R.id.btnDone).onClick {
                dismissAnimated()
                // The link is optional; without one, done only closes the dialog.
                msg.link?.let { link -> Router.startUri(context, link) }
            }
        }

        container.addView(
            contentView,
            RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        )
    }

    override fun dismissAnimated(completion: (() -> Unit)?) {
        super.dismissAnimated(completion)
        // A newer dialog may already have replaced the reference, so it is cleared only if it
        // still points to this one.
        if (UniversalNotification.tipDialogRef.get() == this) {
            UniversalNotification.tipDialogRef = WeakReference(null)
        }
    }

    companion object {
        fun newInstance(msg: UniversalTipMsg): UniversalTipDialog {
            return UniversalTipDialog().apply {
                val bundle = Bundle()
                bundle.putParcelable("msg", msg)
                arguments = bundle
            }
        }
    }
}
