/*
 * Lays out the image attachments of a feed post as a grid of rounded thumbnails, and opens a
 * full-screen preview when one is tapped. update() stores the list, grows a reusable pool of
 * CoverThumbImageView children and binds each attachment to one. onMeasure and onLayout then size
 * and place the children using getGridSize(), which reads both the attachment list and
 * layoutWidth. The view must be re-measured after update() so that layoutWidth matches the real
 * width.
 */
package com.quadabex.fellow.ui.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.widget.CoverThumbImageView
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.widget.photoPreview.SmMedia
import kotlin.math.max
import kotlin.math.min

class PostPhotosView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private var attachments: List<Attachment> = emptyList()
    /**
     * Starting width used for the grid before the first measure pass. init replaces it with the
     * screen width when it can, and onMeasure and onLayout overwrite it later.
     */
    private var layoutWidth = 300.dp
    private val spacing = 5.dp  //图片之间的margin
    /**
     * Returns the width and height of each cell. With one attachment, its aspect ratio picks a
     * size. For example, a 1000x2000 image is 193.dp wide and min(1.33, 2) times that tall. With
     * more attachments, the cells are square and fill layoutWidth.
     */
    fun getGridSize(): Pair<Int, Int> {
        val imgSize: Pair<Int, Int> = if (attachments.size == 1) {
            val attachment = attachments.first()
            when {
                // The 1.01 tolerance lets images that are nearly square fall through to the square
                // case.
                attachment.height > attachment.width * 1.01 && attachment.width > 0 -> { //竖图
                    val ratio = attachment.height.toFloat() / attachment.width
                    val width: Int = 193.dp
                    val height: Int = min((width * 1.33).toInt(), (width * ratio).toInt())
                    width to height
                }
                attachment.width > attachment.height * 1.01 && attachment.height > 0 -> {//横图
                    val ratio = attachment.width.toFloat() / attachment.height
                    val height: Int = 165.dp
                    // The result is also capped at layoutWidth, so a wide image never spills past
                    // the view.
                    val width: Int = min(min((height * 1.63).toInt(), (height * ratio).toInt()), layoutWidth)
                    width to height
                }
                else -> {//方图 或者 宽高有0的
                    193.dp to 193.dp
                }
            }
        } else {
            // For example, layoutWidth 1000px, spacing 15px and 3 columns give (1000 - 30) / 3 =
            // 323px per cell.
            val m = (layoutWidth - spacing * (getColumnCount() - 1)) / getColumnCount()
            m to m
        }
        return imgSize
    }

    /**
     * Two images sit side by side, and any other count wraps at three per row.
     */
    private fun getColumnCount() = if (attachments.size == 2) 2 else 3

    private fun getImgCount() = attachments.size

    /**
     * A pool of image views that only grows. Views beyond the current count are kept, but made
     * invisible, so they can be reused.
     */
    internal val allImageViews = mutableListOf<CoverThumbImageView>()



    init {
        layoutWidth = (context as? AppCompatActivity)?.screenWidth() ?: 300.dp
    }

    /**
     * Cancels pending Glide loads and drops the bitmaps while the item is off screen.
     */
    fun onRecycled() {
        allImageViews.forEach {
            Glide.with(context).clear(it.imageView)
            it.imageView.setImageDrawable(null)
        }
    }

    fun update(attachments: List<Attachment>) {

        this.attachments = attachments

        // Hides every pooled view first, so leftovers from a longer earlier list stay hidden.
        allImageViews.forEach {
            it.invisible()
        }

        if (attachments.isEmpty()) {
            invalidate()
            requestLayout()
            this@PostPhotosView.gone()
            return
        } else {
            this@PostPhotosView.visible()
        }
        val max = attachments.size

        (allImageViews.size until max).forEach {
            val view = CoverThumbImageView(context, null)
            allImageViews.add(view)
            view.clipCorner(4.dp)
            addView(view)
        }

        attachments.indices.forEach {
            val imageView = allImageViews[it]
            imageView.setAttachment(
                attachments[it], getGridSize().first,
                getGridSize().second
            )
            imageView.visible()

            // The tapped index opens the preview. waterMark is read when the tap happens. When the
            // preview closes, the callback maps its current page back to the matching thumbnail so
            // the dialog can animate there.
            imageView.onClick {
                PhotoPreviewDialog.newInstance(
                    attachments.map {
                        SmMedia.fromAttachment(it).apply { waterMark = this@PostPhotosView.waterMark }
                    }.toCollection(ArrayList())
                    , it
                ).show(context, imageView.imageView) { index ->
                    PhotoPreviewDialog.PreviewFinishOptions(allImageViews[index].imageView, 1.0f)
                }
            }
        }

        invalidate()
        requestLayout()
    }

    var waterMark: String? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (getImgCount() == 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
        } else {
            layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
            // Rounds the row count up. For example, 4 images in 3 columns gives 1 + 1 = 2 rows.
            val row = getImgCount() / getColumnCount() + if (getImgCount() % getColumnCount() == 0) 0 else 1
            // The height is forced to rows times the cell height, plus the gaps between rows, plus
            // vertical padding.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    row * getGridSize().second + max(
                        0,
                        row - 1
                    ) * spacing + paddingTop + paddingBottom, MeasureSpec.EXACTLY
                )
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Here the width excludes horizontal padding, while onMeasure used the full spec size.
        layoutWidth = r - l - paddingLeft - paddingRight
        val allImgWidth = layoutWidth
        var imgLeft = paddingLeft
        var imgTop = 0
        val imgWidth: Int = getGridSize().first
        val imgHeight: Int = getGridSize().second
        for (i in 0 until getImgCount()) {
            val imageView = allImageViews[i]
            resizeChild(imageView, imgLeft, imgTop, imgLeft + imgWidth, imgTop + imgHeight)
            imgLeft += spacing + getGridSize().first
            // Starts a new row once the next left edge would pass the usable width. With 323px
            // cells and 15px spacing in 1000px, the offsets go 338, 676, then 1014 > 985, so it
            // wraps after the third image.
            if (imgLeft - paddingLeft > allImgWidth - spacing) {
                imgLeft = paddingLeft
                imgTop += imgHeight + spacing
            }
        }
    }

    /**
     * Children are measured to exactly their cell before being placed, so each thumbnail matches
     * the size from getGridSize().
     */
    private fun resizeChild(child: View, l: Int, t: Int, r: Int, b: Int) {
        child.measure(
            MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY)
        )
        child.layout(l, t, r, b)
    }
}
