/*
 * Shows a centered dialog that explains how wealth points are earned, with a pager listing the
 * level thresholds that opens on the page holding the given level. newInstance stores the level in
 * the arguments bundle. initViews reads the level back, inflates the layout and wires the pager to
 * WealthLevelListPageAdapter and its indicator. It then adds the layout to the base dialog's
 * container.
 */
package com.quadabex.fellow.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.taowo.R
import org.jetbrains.anko.wrapContent

class WealthLevelDialog : BasePresentDialog(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        super.initViews()
        // Converts the 1-based level to a 0-based index, so a missing argument gives -1.
        val level = (arguments?.getInt(EXTRA_LEVEL) ?: 0) - 1
        // Each page holds five levels, so level 7 gives index 6 and page 1 (levels 6 to 10), while
        // -1 / 5 truncates to page 0.
        val tab = level / 5
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_wealth_level, null)
        val txtDesc = layout.findViewById<HtmlTextView>(R.id.txtDesc)
        txtDesc.setHtml("财富等级象征用户尊贵身份，可通过在APP内消费比伴币获得财富值，<font color='#2395FE'>消费1比伴币=10财富值 1钻石=1财富值，</font>累计足够的财富值后财富等级会自动升级。背包礼物和钻石红包不纳入财富等级计算。礼物红包纳入财富等级计算。\n")
        layout.findViewById<ViewPager>(R.id.viewPager).adapter=WealthLevelListPageAdapter()
        layout.findViewById<PageIndicatorView>(R.id.pageIndicator).setViewPager(layout.findViewById<ViewPager>(R.id.viewPager))

        // Jumps to the page without animation, and comes after the adapter is set so that the page
        // exists.
        layout.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(tab,false)

        layout.findViewById<ImageButton>(R.id.btnBack).onClick {
            dismissAnimated {  }
        }
        layout.findViewById<RelativeLayout>(R.id.dlgContainer).clipCorner(8.dp)
        container.addView(layout,RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })

    }

    companion object {
        private const val EXTRA_LEVEL = "level"
        fun newInstance(wealthLevel: Int): WealthLevelDialog {
            val dialog=WealthLevelDialog()
            val params= Bundle()
            params.putInt(EXTRA_LEVEL,wealthLevel)
            dialog.arguments=params
            return dialog
        }
    }
}
