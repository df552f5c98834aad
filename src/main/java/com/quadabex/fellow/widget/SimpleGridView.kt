/*
 * Lays out children in rows of equal-width, fixed-height cells. onMeasure forces the view's own
 * height to fit the needed rows plus spacing and padding. onLayout divides the padded width into
 * columns, then measures and places each child exactly in its cell in order, wrapping to a new row
 * once a row is full.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.quadabex.fellow.ext.dp
import kotlin.math.max

class SimpleGridView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    var gridHeight: Int = 100.dp
    var columnSpacing: Int = 5.dp
    var rowSpacing: Int = 5.dp
    var preferColumnCount: Int = 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ceiling division: 7 children in 3 columns give 3 rows, and 0 children give 0 rows,
        // leaving only the padding. preferColumnCount must not be 0.
        val rowCount = childCount / preferColumnCount + if (childCount % preferColumnCount == 0) 0 else 1
        // Example: gridHeight 100, rowSpacing 5 and 3 rows give 310 plus vertical padding.
        val gridViewHeight = gridHeight * rowCount + max(0, rowCount - 1) * rowSpacing +
                paddingTop + paddingBottom
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(gridViewHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availWidth = r - l - paddingLeft - paddingRight
        // Integer division: any leftover pixels remain as empty space at the right edge.
        val columnWid = (availWidth - (preferColumnCount - 1) * columnSpacing) / preferColumnCount

        var currColumnLeft = paddingLeft
        var currColumnTop = paddingTop

        (0 until childCount).forEach {
            val currChild = getChildAt(it)
            resizeChild(currChild, currColumnLeft, currColumnTop, currColumnLeft + columnWid,
                    currColumnTop + gridHeight)

            currColumnLeft += columnSpacing + columnWid
            val usedWidth = currColumnLeft - paddingLeft
            // The wrap happens right after the last column is filled. With availWidth 310 and
            // spacing 5, columns are 100 wide; after the second child usedWidth is 210 and the row
            // continues, after the third it is 315 > 305 and the next child starts a new row.
            if (usedWidth > availWidth - columnSpacing) {
                currColumnLeft = paddingLeft
                currColumnTop += gridHeight + rowSpacing
            }
        }

    }

    /**
     * Children are measured here, at layout time, with exact cell sizes, since onMeasure sizes
     * only the grid itself.
     */
    private fun resizeChild(child: View, l: Int, t: Int, r: Int, b: Int) {
        child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        child.layout(l, t, r, b)
    }

}
