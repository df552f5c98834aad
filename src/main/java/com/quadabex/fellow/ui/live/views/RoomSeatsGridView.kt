/*
 * Lays out its children as a grid of fixed-height seat cells. `rowCounts` splits the child count
 * into rows, and `onMeasure` forces the height to the number of rows times `gridHeight` plus
 * vertical padding. `onLayout` walks the children in order and divides the padded width evenly
 * among the seats of the current row. Each child is measured exactly to its cell during layout
 * rather than in `onMeasure`.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.quadabex.fellow.ext.dp

class RoomSeatsGridView(context: Context, attrs: AttributeSet?): ViewGroup(context, attrs) {
    /**
     * Row height in pixels, used by both measure and layout. Assigning it does not request a new
     * layout by itself.
     */
    var gridHeight = 125.dp

    // Seats per row; with more than five seats the partial row comes first.
    val rowCounts: List<Int>
        get() {
            return when (childCount) {
                0 -> emptyList()
                1, 2, 3, 4 -> listOf(childCount)
                5 -> listOf(2, 3)
                else -> {
                    val last = childCount % 4
                    val lines = childCount / 4
                    mutableListOf<Int>().apply {
                        if (last > 0) add(last)
                        if (lines > 0) {
                            repeat(lines) {
                                add(4)
                            }
                        }
                    }
                }
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rows = rowCounts
        // With three rows the height is 3 × 125dp plus padding. The width spec is passed through
        // unchanged.
        val height = rows.size * gridHeight + paddingTop + paddingBottom
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var row = 0
        var col = 0
        // Only with exactly two seats is a 50dp inset taken from each side, which narrows that
        // single row.
        var x = if (childCount == 2) 50.dp else 0
        var y = paddingTop
        val wd = (r - l - x * 2 - paddingLeft - paddingRight)
        x += paddingLeft
        val rows = rowCounts
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val counts = rows[row]
            // Integer division leaves any remainder unused at the right. For example, 1000 px
            // across 3 seats gives cells of 333 px and 1 px spare.
            val w = wd / counts
            val ok = x+w
            resizeChild(child, x, y, ok, y + gridHeight)
            x += w
            col += 1
            // After a row fills, x returns to the left padding, so only the two-seat case uses the
            // inset.
            if (col >= counts) {
                row += 1
                y += gridHeight
                col = 0
                x = paddingLeft
            }
        }
    }

    /**
     * Each child is measured to the exact cell size before it is placed, so its own content lays
     * out at that size.
     */
    private fun resizeChild(child: View, l: Int, t: Int, r: Int, b: Int) {
        child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        child.layout(l, t, r, b)
    }
}
