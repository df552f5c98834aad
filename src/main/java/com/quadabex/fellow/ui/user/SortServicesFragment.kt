/*
 * A bottom sheet that reorders the services already loaded by the host activity. It takes the
 * activity-scoped UserServicesViewModel, copies its servicesLiveData into a sort-mode adapter and
 * lets rows be dragged by their handle through an ItemTouchHelper. Done sends the ids in on-screen
 * order through sortServiceAction. When a non-null result arrives, the observer writes the new
 * order back to servicesLiveData, posts OnServiceSortedEvent and closes the sheet.
 */
package com.quadabex.fellow.ui.user

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.OnServiceSortedEvent
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Service
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_user_service.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.matchParent
import java.util.Collections

/**
 * 编辑排序: the loaded services of the host UserServicesActivity, reordered by dragging each row's
 * handle and saved through the host's sortServiceAction.
 */
class SortServicesFragment : BasePresentDialog() {

    private lateinit var hostViewModel: UserServicesViewModel
    private lateinit var adapter: UserServicesAdapter

    @SuppressLint("ClickableViewAccessibility")
    override fun initViews() {
        super.initViews()
        // Dragging rows must not pull the sheet down.
        enableDragDismiss = false
        disableBgDismiss = true

        // Scoped to the activity, so this is the host's own view model instance and must be read
        // after the fragment is attached.
        hostViewModel = ViewModelProvider(requireActivity()).get(UserServicesViewModel::class.java)
        // A result left from an earlier sort must not close this sheet at once.
        hostViewModel.sortServiceAction.data.value = null

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_sort_services, null)
        // The sheet is 80% of the screen height and sits on the bottom edge.
        container.addView(view, RelativeLayout.LayoutParams(matchParent, (displayMetrics.heightPixels * 0.8f).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows drag only up or down. The swipe flags are 0, so onSwiped is never called.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // The load-more footer is not a service and does not move.
                if (from >= adapter.dataList.size || to >= adapter.dataList.size) return false
                // onMove is called each time the dragged row passes a neighbour, so a drag from 0
                // to 3 becomes the swaps 0-1, 1-2 and 2-3. That moves one item and keeps the
                // others in order.
                Collections.swap(adapter.dataList, from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // Drags start from the handle only, so the list still scrolls.
            override fun isLongPressDragEnabled(): Boolean = false
        })
        adapter = UserServicesAdapter(requireContext(), sort = true)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // btn_sort is null-checked because rows without a handle, such as the footer, are
                // skipped. Returning false passes the touch on to the row.
                view.btn_sort?.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(recyclerView.getChildViewHolder(view))
                    }
                    false
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        })
        recyclerView.adapter = adapter
        touchHelper.attachToRecyclerView(recyclerView)
        // The list is empty when the host has not loaded any services yet.
        adapter.replace(hostViewModel.servicesLiveData.value ?: arrayListOf())

        view.findViewById<TextView>(R.id.btnCancel).onClick { dismissAnimated() }
        view.findViewById<TextView>(R.id.btnDone).onClick {
            // Nothing changes on the host until the server answers, through the observer below.
            hostViewModel.sortServiceAction.start(adapter.dataList.map { it.id })
        }

        // The fragment is the lifecycle owner, so the observer stops when the sheet is destroyed.
        hostViewModel.sortServiceAction.data.observe(this) {
            if (it != null) {
                // A new ArrayList gives the host and the event their own copy, apart from the
                // adapter's dataList.
                val services = ArrayList<Service>(adapter.dataList)
                hostViewModel.servicesLiveData.value = services
                EventBus.getDefault().post(OnServiceSortedEvent(services))
                dismissAnimated()
            }
        }
    }
}
