/*
 * Shows one service as a list row: the layout is inflated once in init, and each assignment of a
 * non-null service redraws the row through reload. reload fills the image, texts and labels from
 * the service and sets three click handlers. One starts an order, one previews the attachments
 * with a nickname watermark, and one opens the service detail screen.
 */
package com.quadabex.fellow.ui.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.ui.order.CreateOrderActivity
import com.quadabex.fellow.ui.service.ServiceActivity
import com.quadabex.fellow.util.formatPrice
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.widget.photoPreview.SmMedia
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_user_service.view.*

class UserServiceItemView(context: Context) : LinearLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_user_service, this)
    }

    var service: Service? = null
        set(value) {
            field = value
            // A null assignment stores null but leaves the previous content on screen. Later order
            // clicks then do nothing, because they read this property.
            value?.also { reload(it) }
        }

    fun reload(s: Service) {
        val radius = 8.dp
        val size = 84.dp
        viewAttachment.clipCorner(radius)
        // Only the first attachment is shown, in an 84dp square. With a null or empty list, the
        // view becomes invisible and keeps its space in the row.
        s.attachment?.firstOrNull()?.also {
            viewAttachment.visible()
            viewAttachment.setAttachment(it, size, size)
        } ?: viewAttachment.invisible()
        // The description is hidden when it is null or only whitespace; for example, "  " hides
        // it.
        txtDesc.goneIf(s.description.orEmpty().trim().isEmpty())
        txtDesc.text = s.description
        txtTitle.text = s.name
        // Shows one decimal, for example 4.56 becomes "4.6".
        txtStar.text = "%.1f".format(s.star)
        // A zero or negative count leaves this label blank.
        txtOrderCount.text = if (s.order_number > 0) ("接单量 " + s.order_number) else ""
        txtPrice.text = s.price.formatPrice() + "币/单"
        // A non-empty review status title always wins. The fixed resting text is used only when
        // that title is empty and take_status is non-zero. If both are empty or zero, the label is
        // hidden.
        val take = if (s.reviewStatusTitle.isEmpty() && s.take_status != 0) "休息中" else s.reviewStatusTitle
        txtRest.goneIf(take.isEmpty())
        txtRest.text = take
        // Hides ordering on the viewer's own service; a null user counts as not theirs.
        btnOrder.goneIf(s.user?.isMine() == true)
        // Reads the current property at click time, not the captured s.
        btnOrder.onClick { service?.also { CreateOrderActivity.start(context,it) } }
        // Each attachment becomes one media item. String concatenation turns a null nickname into
        // the text "null".
        viewAttachment.onClick { s.attachment?.takeIf { it.isNotEmpty() }?.also {
            it.map {
                val media = SmMedia.fromAttachment(it)
                media.waterMark = "昵称:" + service?.user?.nickname
                media
            }.let {
                PhotoPreviewDialog.newInstance(ArrayList(it),0).show(context,viewAttachment.imageView) {
                    PhotoPreviewDialog.PreviewFinishOptions(viewAttachment.imageView, 1f)
                }
            }
        } }
        // This listener is on the row itself, so the adapter's picker handler is registered later
        // on the same view.
        onClick {
            ServiceActivity.start(context,s)
        }
    }
}
