package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of `size` px between the cells of a GridLayoutManager (none at the outer edges). Each
 * cell in a row gives up the same width, so all cells stay equally wide.
 */
class GridItemDecoration private constructor(private val size: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // Column c keeps c/n of a gap on its left and (n-1-c)/n on its right.
        outRect.left = column * size / spanCount
        outRect.right = size - (column + 1) * size / spanCount
        if (position >= spanCount) {
            outRect.top = size
        }
    }

    class Builder(private val context: Context) {
        private var size = 0

        /**
         * Gap in px between neighbouring cells, across and down.
         */
        fun size(size: Int): Builder {
            this.size = size
            return this
        }

        fun build(): GridItemDecoration {
            return GridItemDecoration(size)
        }
    }
}
