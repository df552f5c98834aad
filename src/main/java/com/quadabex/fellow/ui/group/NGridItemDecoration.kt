package com.quadabex.fellow.ui.group

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Grid spacing for spanCount columns: horizontalSpaceSize px between rows and verticalSpaceSize
 * px between columns, none at the outer edges. The gaps are painted with the given dividers
 * (horizontalDivider under each row, verticalDivider right of each column).
 */
class NGridItemDecoration private constructor(
    private val spanCount: Int,
    private val horizontalDivider: Drawable?,
    private val verticalDivider: Drawable?,
    private val horizontalSpaceSize: Int,
    private val verticalSpaceSize: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        // Column c keeps c/n of a gap on its left and (n-1-c)/n on its right, so cells stay equal.
        outRect.left = column * verticalSpaceSize / spanCount
        outRect.right = verticalSpaceSize - (column + 1) * verticalSpaceSize / spanCount
        if (position >= spanCount) {
            outRect.top = horizontalSpaceSize
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val itemCount = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            val column = position % spanCount
            // Below the cell, when another row follows.
            if (horizontalDivider != null && position + spanCount < itemCount) {
                val top = child.bottom + params.bottomMargin
                horizontalDivider.setBounds(child.left, top, child.right + (if (column < spanCount - 1) verticalSpaceSize else 0), top + horizontalSpaceSize)
                horizontalDivider.draw(c)
            }
            // Right of the cell, when it is not the last column.
            if (verticalDivider != null && column < spanCount - 1 && position + 1 < itemCount) {
                val left = child.right + params.rightMargin
                verticalDivider.setBounds(left, child.top, left + verticalSpaceSize, child.bottom)
                verticalDivider.draw(c)
            }
        }
    }

    class Builder {
        private var spanCount = 1
        private var horizontalDivider: Drawable? = null
        private var verticalDivider: Drawable? = null
        private var horizontalSpaceSize = 0
        private var verticalSpaceSize = 0

        fun spanCount(spanCount: Int): Builder {
            this.spanCount = spanCount
            return this
        }

        fun horizontalDivider(divider: Drawable): Builder {
            horizontalDivider = divider
            return this
        }

        fun verticalDivider(divider: Drawable): Builder {
            verticalDivider = divider
            return this
        }

        /**
         * Height in px of the gap between rows.
         */
        fun horizontalSpaceSize(size: Int): Builder {
            horizontalSpaceSize = size
            return this
        }

        /**
         * Width in px of the gap between columns.
         */
        fun verticalSpaceSize(size: Int): Builder {
            verticalSpaceSize = size
            return this
        }

        fun build(): NGridItemDecoration {
            return NGridItemDecoration(spanCount, horizontalDivider, verticalDivider, horizontalSpaceSize, verticalSpaceSize)
        }
    }
}
