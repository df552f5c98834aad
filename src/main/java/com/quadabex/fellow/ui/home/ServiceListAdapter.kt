/*
 * Binds service rows for lists: ServiceListAdapter inflates item_home_service for each row and
 * fills it through the View.setServiceItemView extension, which the plain function also exposes to
 * callers outside the adapter. setupTextHighlight fills a text view from a search highlight when
 * one exists, and otherwise from the raw field. A row click opens the service, and an avatar click
 * opens the user's room or profile.
 */
package com.quadabex.fellow.ui.home

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.SearchHighlight
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.service.ServiceActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.formatPrice
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class ServiceListAdapter(context: Context) : LoadMoreAdapter<Service>(context) {

    override fun convertView(viewType: Int): Any {
        return R.layout.item_home_service
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        holder.itemView.setServiceItemView(getItem(position))
    }
}

// Shows the search highlight with <em> parts in blue, otherwise the plain text.
private fun setupTextHighlight(view: HtmlTextView, highlight: SearchHighlight?, s: String?) {
    // Both the highlight and its html must be present; a highlight object with null html falls
    // back to the plain text.
    if (highlight != null && highlight.html != null) {
        val html = highlight.html!!
        view.setHtml(
            html.replace("<em>", "<font color='#2395FE'>")
                .replace("</em>", "</font>")
        )
    } else {
        view.text = s
    }
}

fun View.setServiceItemView(s: Service) {
    findViewById<LinearLayout>(R.id.viewAvatar).clipCorner(8.dp)
    loadAvatar(context, findViewById<ImageView>(R.id.imgAvatar), s.user?.avatar, s.user?.gender, "mthumb")
    // A description that is blank after trimming hides txtDesc; setupTextHighlight below still
    // sets its text.
    findViewById<HtmlTextView>(R.id.txtDesc).goneIf(s.description.orEmpty().trim().isEmpty())

    s.user?.decorateBadges(findViewById<HtmlTextView>(R.id.txtName), findViewById<ImageView>(R.id.imgVip))

    setupTextHighlight(findViewById(R.id.txtDesc), s.highlights?.description, s.description)
    setupTextHighlight(findViewById(R.id.txtTitle), s.highlights?.name, s.name)
    setupTextHighlight(findViewById(R.id.txtName), s.highlights?.user_name, s.user?.remark())

    findViewById<TextView>(R.id.txtLiving).invisibleIf(s.user?.playing_room.isNullOrEmpty())
    // One decimal place using the default locale: a star of 4.56 shows as 4.6.
    findViewById<TextView>(R.id.txtStar).text = String.format("%.1f", s.star)
    // A count of zero or less leaves the text empty.
    findViewById<TextView>(R.id.txtOrderCount).text = if (s.order_number > 0) "接单量 ${s.order_number}" else ""
    // When the user or last_active is missing, the text is cleared so that a reused row does not
    // keep the previous item's time.
    s.user?.last_active?.also { findViewById<TextView>(R.id.txtLastActive).text = TimeUtil.fromNowActive(it, true) }
        ?: also { findViewById<TextView>(R.id.txtLastActive).text = null }
    findViewById<TextView>(R.id.txtPrice).text = s.price.formatPrice() + "币/单"
    // Hidden when take_status is 0; any other value shows it.
    findViewById<TextView>(R.id.txtRest).goneIf(s.take_status == 0)

    onClick { ServiceActivity.start(context, s) }
    // Opens the user's live room if they are in one, otherwise their profile.
    findViewById<LinearLayout>(R.id.viewAvatar).onClick {
        // With no user the avatar click does nothing; an empty playing_room counts as no room.
        s.user?.let { user ->
            val room = user.playing_room?.takeIf { it.isNotEmpty() }
            if (room != null) {
                ChatRoomActivity.start(context, room)
            } else {
                UserDetailActivity.start(context, user)
            }
        }
    }
}

/**
 * Plain form for callers that pass the row view (SearchActivity).
 */
@JvmName("bindServiceItemView")
fun setServiceItemView(view: View, s: Service) = view.setServiceItemView(s)
