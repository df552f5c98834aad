/*
 * Gift-task result overlay that puts one row per RoomPKStarGiftTask.Result under a title. Each row
 * is built in code as a horizontal LinearLayout holding two TextViews, the nickname and the count,
 * and is then appended to the scrollGiftResults container in list order. After all rows are added,
 * the light image starts spinning and the inherited fade-out begins.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.rotateForever
import com.quadabex.fellow.model.RoomPKStarGiftTask
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.wrapContent

class RoomPKStarGiftDoneHUDView : RoomPKStarBaseHUDView {

    constructor(context: Context, title: String, results: List<RoomPKStarGiftTask.Result>) : super(context) {
        inflate(context, R.layout.item_room_star_pk_ing_hud_gift_result, this)

        findViewById<TextView>(R.id.txtGiftResultTitle).text = title
        // An empty results list adds no rows, and the title still shows.
        results.forEachIndexed { index, result ->
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundResource(R.drawable.bg_star_gift_task_result)
                setPadding(2.dp, 0, 2.dp, 0)
                gravity = Gravity.CENTER_VERTICAL

                layoutParams = FrameLayout.LayoutParams(matchParent, 11.dp).apply {
                    // The first row gets no top margin and later rows get 3dp, so three results
                    // give margins of 0, 3dp and 3dp.
                    topMargin = if (index == 0) 0 else 3.dp
                }

                addView(TextView(context).apply {
                    setTextColorResource(R.color.white)
                    textSize = 8f
                    text = result.nickname
                    // Zero width with weight 1 gives the nickname all the space left over after
                    // the count text is measured.
                    layoutParams = LinearLayout.LayoutParams(0, wrapContent).apply {
                        weight = 1f
                    }
                })

                addView(TextView(context).apply {
                    setTextColorResource(R.color.white)
                    textSize = 8f
                    text = "X${result.count}"
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                })

            }.also {
                // The container is looked up again for every row, so it must exist in the inflated
                // layout.
                findViewById<LinearLayout>(R.id.scrollGiftResults).addView(it)
            }
        }

        findViewById<ImageView>(R.id.imgPKLightGift).rotateForever()
        show()
    }
}
