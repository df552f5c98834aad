package com.quadabex.fellow.ui.circle.dialog

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 圈子简介: the full bio in a sheet at the bottom of the screen.
 */
class CircleBioDialog() : BasePresentDialog() {

    // The bio goes into the arguments so that it survives when the fragment is recreated.
    constructor(bio: String) : this() {
        arguments = bundleOf("bio" to bio)
    }

    override fun initViews() {
        super.initViews()
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.color.white
            setPadding(15.dp, 15.dp, 15.dp, 30.dp)
            // Taps on the sheet itself do not reach the mask, which closes the dialog.
            isClickable = true
        }
        content.addView(TextView(context).apply {
            text = "圈子简介"
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(context, R.color.mainText))
        })
        val scrollView = ScrollView(context)
        scrollView.addView(TextView(context).apply {
            text = arguments?.getString("bio")
            textSize = 14f
            setLineSpacing(4.dp.toFloat(), 1f)
            setTextColor(ContextCompat.getColor(context, R.color.subText))
        })
        content.addView(scrollView, LinearLayout.LayoutParams(matchParent, wrapContent).apply {
            topMargin = 12.dp
        })
        container.addView(content, RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        // Long bios scroll inside at most 60% of the screen.
        scrollView.layoutParams.height = wrapContent
        content.post {
            val max = (displayMetrics.heightPixels * 0.6f).toInt()
            if (scrollView.height > max) {
                scrollView.layoutParams = scrollView.layoutParams.apply { height = max }
            }
        }
    }
}
