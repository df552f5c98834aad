package com.quadabex.fellow.ui.live.lucky.alerts

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.playBackgroundColorAnimation
import com.quadabex.fellow.ext.removeFromSuperview
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

/**
 * Centred alert laid over a dimmed mask. Subclasses add their content to `container` in
 * initViews, which runs when the alert is shown, so their fields must be set before show.
 */
abstract class LuckyBaseAlertView(context: Context) : RelativeLayout(context) {

    val container = RelativeLayout(context)
    var backgroundMaskAlpha = 0.6f
    var duration = 250L
    private var inDismiss = false

    init {
        backgroundColor = Color.BLACK.withAlpha(0)
        // A tap on the mask closes the alert; the content sits in front and keeps its own taps.
        isClickable = true
        setOnClickListener { dismissAnimated() }
        container.gravity = Gravity.CENTER_HORIZONTAL
        container.isClickable = true
        addView(container, LayoutParams(matchParent, wrapContent).apply {
            addRule(CENTER_IN_PARENT)
            leftMargin = 30.dp
            rightMargin = 30.dp
        })
    }

    abstract fun initViews()

    fun show(parent: ViewGroup) {
        initViews()
        parent.addView(this, ViewGroup.LayoutParams(matchParent, matchParent))
        playBackgroundColorAnimation(0f, backgroundMaskAlpha, duration)
        container.alpha = 0f
        container.scaleX = 0.8f
        container.scaleY = 0.8f
        container.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start()
    }

    open fun dismissAnimated() {
        // Closes at most once, however many taps arrive during the animation.
        if (inDismiss) return
        inDismiss = true
        playBackgroundColorAnimation(backgroundMaskAlpha, 0f, duration)
        container.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(duration)
            .withEndAction { removeFromSuperview() }
            .start()
    }
}
