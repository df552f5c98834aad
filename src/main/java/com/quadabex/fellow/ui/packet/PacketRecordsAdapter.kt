/*
 * Binds packet record rows for a load-more list. Each row shows the record's icon, name and
 * subtitle, plus an arrow when red_packet_id is non-empty. A date header appears only when the
 * row's day differs from the row above it. Tapping a row passes the record to the optional
 * itemClick callback.
 */
package com.quadabex.fellow.ui.packet

import android.content.Context
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.DataPacketRecord
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_packet_award.view.*
import java.text.SimpleDateFormat
import java.util.Date

class PacketRecordsAdapter(context: Context,val itemClick:((DataPacketRecord) -> Unit)? = null) : LoadMoreAdapter<DataPacketRecord>(context) {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) = holder.itemView.run{
        val item = getItem(position)

        // The avatar is forced to 40dp square on every bind, overriding the size the layout gives
        // it.
        with(imgAvatar) {
            val lp = layoutParams
            lp.width = 40.dp
            lp.height = 40.dp
            layoutParams = lp
        }

        GlideUtil.loadImage(context, imgAvatar, item.icon, "mthumb")
        tvName.text = item.name
        tvDesc.text = item.subtitle
        // The date is cleared first because row views are recycled. Without this, a reused row
        // would keep the previous row's date.
        txtDate.text = ""
        // created_at is multiplied by 1000 before Date(), so it is read as seconds (90 becomes
        // 90000 ms). It is formatted in the device's default time zone.
        val date = dateFormat.format(Date((item.created_at * 1000).toLong()))
        // Show the date only on the first item of each day
        if (position == 0) {
            txtDate.text = date
        } else {
            val pre = dateFormat.format(Date((getItem(position - 1).created_at * 1000).toLong()))
            if (pre != date) {
                txtDate.text = date
            }
        }

        // An empty date means the row is on the same day as the row above, so the header is
        // hidden.
        txtDate.goneIf(txtDate.text.isNullOrEmpty())
        imgRecordArrow.goneIf(item.red_packet_id.isNullOrEmpty())
        setOnClickListener{
            itemClick?.invoke(item)
        }
    }
    override fun convertView(viewType: Int): Any = R.layout.item_packet_award
}
