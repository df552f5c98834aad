/*
 * Supplies one UserServiceItemView per row for a load-more list of services. On bind, the row gets
 * its service, a sort handle shown only when sort is set, and, in picker mode, a click that
 * returns the service id.
 */
package com.quadabex.fellow.ui.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Service
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import kotlinx.android.synthetic.main.item_user_service.view.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class UserServicesAdapter constructor(
    context: Context,
    var sort: Boolean = false,
    var isPicker: Boolean = false
) :
    LoadMoreAdapter<Service>(context) {

    override fun convertView(viewType: Int): Any {
        return UserServiceItemView(context)
    }

    override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
        val mView = holder.itemView
        // Replaced on every bind so each row fills the width.
        mView.layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        val item = getItem(position)
        (mView as? UserServiceItemView)?.service = item
        // The sort flag applies to every row alike.
        mView.btn_sort.visibleIf(sort)
        if (isPicker) {
            (mView as? UserServiceItemView)?.isClickable = false
            // Registered after the service assignment, which has already set the detail-opening
            // listener on this same view.
            mView.onClick {
                (mView.context as? FragmentActivity)?.also {
                    // Returns the id under "service_id" and closes the screen. Nothing happens if
                    // the context is not a FragmentActivity.
                    it.setResult(Activity.RESULT_OK,Intent().putExtra("service_id",item.id))
                    it.finish()
                }
            }
        }
    }
}
