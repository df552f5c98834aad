/*
 * Binds user rows in a load-more list. The adapter supplies the item layout and passes each User
 * to setUserItemView, which fills the name, badges, avatar, live icon, last-active time, ID and
 * tags views, and sets click handlers. The name shows the non-empty local remark first, then the
 * highlighted nickname, then remark().
 */
package com.quadabex.fellow.ui.home

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.invisibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.SearchHighlight
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.loadAvatar
import com.quadabex.fellow.widget.UserIDView
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R

class UserListAdapter(context: Context): LoadMoreAdapter<User>(context) {

    override fun convertView(viewType: Int): Any {
        return R.layout.item_search_user
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        holder.itemView.setUserItemView(getItem(position))
    }
}

// Shows the search highlight with <em> parts in blue, otherwise the plain text.
private fun setupTextHighlight(view: HtmlTextView, highlight: SearchHighlight?, s: String?) {
    if (highlight != null && highlight.html != null) {
        val html = highlight.html!!
        // Only the exact lowercase <em> and </em> tags are rewritten; any other markup in the
        // highlight reaches setHtml unchanged.
        view.setHtml(
            html.replace("<em>", "<font color='#2395FE'>")
                .replace("</em>", "</font>")
        )
    } else {
        view.text = s
    }
}

fun View.setUserItemView(u: User) {
    u.decorateBadges(findViewById<HtmlTextView>(R.id.txtName), findViewById<ImageView>(R.id.imgVip))

    (u.localRemark.takeIf { it.isNotEmpty() })?.also {
        findViewById<HtmlTextView>(R.id.txtName).text = it
    } ?: run {
        setupTextHighlight(findViewById(R.id.txtName), u.highlights?.nickname, u.remark())
    }

    loadAvatar(context, findViewById<RoundedImageView>(R.id.imgAvatar), u.avatar, u.gender, "mthumb")

    findViewById<ImageView>(R.id.iconLive).invisibleIf(u.playing_room.isNullOrEmpty())
    // A null last_active clears the text, so a reused row does not keep the previous user's time.
    u.last_active?.also { findViewById<TextView>(R.id.txtLastActive).text = TimeUtil.fromNowActive(it, true) }
        ?: also { findViewById<TextView>(R.id.txtLastActive).text = null }

    findViewById<UserIDView>(R.id.vUserID).user = u
    findViewById<UserTagsView>(R.id.vUserTags).user = u
    findViewById<ImageView>(R.id.iconLive).onClick {
        // orEmpty passes an empty room id when playing_room is null; the icon is invisible in that
        // case.
        ChatRoomActivity.start(context, u.playing_room.orEmpty())
    }

    // A tap anywhere else on the row opens the user's detail screen.
    onClick {
        UserDetailActivity.start(context, u)
    }
}
