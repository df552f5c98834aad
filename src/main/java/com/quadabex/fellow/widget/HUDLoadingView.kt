package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.matchParent

/**
 * Full-screen dimmed overlay that shows the loading layout.
 */
class HUDLoadingView : RelativeLayout {
    lateinit var hud: View

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Because a non-null root is passed, inflate attaches the layout and returns that root, so
        // the layout is taken as the root's child.
        LayoutInflater.from(context).inflate(R.layout.dialog_loading_hud, this)
        this.hud = getChildAt(0)
        // The safe cast avoids a crash when params are missing.
        val params = this.hud.layoutParams as? LayoutParams
        params?.addRule(CENTER_IN_PARENT)

        this.layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        this.backgroundColorResource = R.color.blackAlpha
    }

    fun dismiss() {
    }
}
