/*
 * Reserves a gap below each RecyclerView item and paints a divider drawable into that gap. The
 * constructors choose the drawable, the gap height and optional side insets. The drawable is the
 * bundled v_line resource unless the third constructor receives a non-null one. getItemOffsets
 * creates the gap, and onDrawOver paints after the children, so the line lands on top of any item
 * content that overlaps it.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.taowo.R

class LineDividerItemDecoration : RecyclerView.ItemDecoration {
    /**
     * Bounds are reset and the drawable drawn once per visible child on each pass, so assigning a
     * new drawable shows on the next draw; onDrawOver expects it to be non-null.
     */
    var mDivider: Drawable?
    private var mDividerHeight = 0
    /**
     * Insets from the parent's padded left and right edges; the first and third constructors leave
     * them at 0, so the line spans the full padded width.
     */
    private var mDividerLeft = 0
    private var mDividerRight = 0

    constructor(context: Context, dividerHeight: Int) : super() {
        mDivider = ContextCompat.getDrawable(context, R.drawable.v_line)
        mDividerHeight = dividerHeight
    }

    constructor(context: Context, dividerHeight: Int, dividerLeft: Int, dividerRight: Int) : super() {
        mDivider = ContextCompat.getDrawable(context, R.drawable.v_line)
        mDividerHeight = dividerHeight
        mDividerLeft = dividerLeft
        mDividerRight = dividerRight
    }

    constructor(context: Context, divider: Drawable?, dividerHeight: Int) : super() {
        mDivider = divider ?: ContextCompat.getDrawable(context, R.drawable.v_line)
        mDividerHeight = dividerHeight
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets the bottom gap, including the last, whose gap stays blank because
        // onDrawOver stops one child early.
        outRect.set(0, 0, 0, mDividerHeight)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + mDividerLeft
        // Example: width 1080, padding 16 on each side, insets 20 give a left of 36 and a right of
        // 1044.
        val right = parent.width - parent.paddingRight - mDividerRight
        // No divider after the last child
        val childCount = parent.childCount - 1
        var i = 0
        // Children that are not VISIBLE are skipped and get no divider.
        while (i < childCount) {
            if (parent.getChildAt(i).visibility != View.VISIBLE) {
                i++
                continue
            }
            val params = parent.getChildAt(i).layoutParams as RecyclerView.LayoutParams
            // Starts at the child's layout bottom plus its bottom margin, so the line fills the
            // reserved gap; translation set on the child is not followed.
            val top = parent.getChildAt(i).bottom + params.bottomMargin
            val bottom = top + mDividerHeight
            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(c)
            i++
        }
    }
}
