/*
 * Presents a dialog explaining the ranking rules. newInstance stores a page index in the
 * arguments, and initViews reads it, inflates the intro layout into the dialog's container centred
 * in its parent, and wires the close button to an animated dismiss.
 */
package com.quadabex.fellow.ui.live.rank

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class RankIntroFragment : BasePresentDialog() {
    companion object {
        fun newInstance(index: Int): RankIntroFragment {
            val fragment = RankIntroFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initViews() {
        super.initViews()
        // The index must have been set through newInstance, because without arguments the !!
        // throws.
        val index = arguments!!.getInt("index")

        val view = View.inflate(context, R.layout.fragment_rank_intro, container)

        val paras = RelativeLayout.LayoutParams(matchParent, wrapContent)
        paras.addRule(RelativeLayout.CENTER_IN_PARENT)

        view.layoutParams = paras

        val closeBtn = view.findViewById<ImageView>(R.id.btn_close)
        closeBtn.onClick {
            dismissAnimated {}
        }

        // Only index 1 replaces the title and the four description texts with charm-rank wording,
        // and any other index keeps the texts from the layout.
        if (index == 1) {
            view.findViewById<TextView>(R.id.tv_title).text = "魅力榜单说明"
            view.findViewById<TextView>(R.id.tv_day_rank_intro).text = "展示每日收获喜爱值最多的50位用户；\n日榜每天0点清零。"
            view.findViewById<TextView>(R.id.tv_week_rank_intro).text = "展示每月收获喜爱值最多的50位用户；\n周榜每月1号0点清零。"
            view.findViewById<TextView>(R.id.tv_total_rank_intro).text = "展示总共收获喜爱值最多的50位用户；\n总榜不清零。"
            view.findViewById<TextView>(R.id.tv_rank).text = "用户个人资料页、直播页有赞助按钮，用户可以选取礼物赞助主播。"
        }
    }
}
