/*
 * Supplies five pager pages, each a vertical list of five rows, covering wealth levels 1 to 25 and
 * the wealth points each level needs.
 */
package com.quadabex.fellow.ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.model.User
import com.quadabex.taowo.R
import kotlin.math.pow

class WealthLevelListPageAdapter : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are matched by identity because instantiateItem returns the page view itself as
        // the key.
        return view==`object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView=LinearLayout(container.context)
        pageView.orientation=LinearLayout.VERTICAL

        for (i in 0 until  5){
            // For example, page 1, row 2 gives level 1*5+2+1 = 8.
            val level=position * 5 + i +1
            val itemView=LayoutInflater.from(container.context).inflate(R.layout.item_wealth_level, null)
            if (level==1) {
                itemView.findViewById<TextView>(R.id.txtInfo).text="有消费"
            }else{
                // threshold starts at 10 for level 2 and doubles with each level
                val value=(10 * 2.0.pow(level - 2)).toInt()
                // Level 8 shows ≥640, and level 25 reaches 10*2^23 = 83886080, which still fits in
                // an Int.
                itemView.findViewById<TextView>(R.id.txtInfo).text="≥$value 财富值"
            }
            itemView.findViewById<TextView>(R.id.txtLevel).text=level.toString()
            itemView.findViewById<TextView>(R.id.txtLevel).background=User.levelBg(level,8f.dp)

            pageView.addView(itemView)
        }
        container.addView(pageView)
        return pageView

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because every key is the LinearLayout built in instantiateItem.
        container.removeView(`object` as ViewGroup)
    }

    override fun getCount(): Int {
        return 5
    }
}
