/*
 * Provides a screen for searching groups by text and showing the matches in a list. Pressing the
 * keyboard's search action trims the query, calls the search API with a loading dialog showing,
 * and replaces the adapter's rows with the result. Group operations started from a row go through
 * GroupHelper, whose listener patches or removes that row in the same adapter.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.formatHotValue
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

class GroupSearchActivity : BaseActivity<NoViewModel>() {

    private lateinit var adapterBase: GroupSearchAdapter

    companion object{
        fun start(context: Context){
            val intent = Intent(context, GroupSearchActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var groupUIHelper: GroupHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_search)
        // Every callback reaches adapterBase only when it fires, which is after that field is set
        // a few lines below, so the listener can be built first. Both invoke and dissolve remove
        // the row by id, while quit uses the adapter's own quit handling.
        val groupOp = object : SimpleGroupOpListener(){
            override fun update(updateGroup: DataGroup) {
                adapterBase.update(updateGroup)
            }

            override fun quit(id: String) {
                adapterBase.quit(id)
            }

            override fun invoke(id: String) {
                adapterBase.delete(id)
            }

            override fun dissolve(id: String) {
                adapterBase.delete(id)
            }

        }
        // The helper needs the listener and the adapter needs the helper, so these two lines must
        // stay in this order.
        groupUIHelper = GroupHelper(this, groupOp)
        adapterBase = GroupSearchAdapter(groupUIHelper)
        findViewById<RecyclerView?>(R.id.recyclerView).adapter = adapterBase

        // The lambda returns true for every action id, so the editor action is consumed even when
        // it is not a search.
        findViewById<EditText>(R.id.searchBar).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchGroup()
            }
            true
        }
    }

    private fun searchGroup() {
        KeyboardUtil.hideKeyboard(findViewById(R.id.searchBar))
        // A query of only spaces trims to empty, so nothing is sent and the current list stays as
        // it is.
        val query = findViewById<EditText>(R.id.searchBar).text.trim().toString()
        if(query.isNotEmpty()){
            showLoadingDialog()
            // The empty hint is hidden before the request and shown again only for an empty
            // result, so after an error it stays hidden and the old rows remain.
            findViewById<TextView>(R.id.tvEmpty).gone()
            ApiService.api.searchGroups(query)
                .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
                .compose(RxSchedulers.ioMapMain())
                .doFinally {  dismissLoadingDialog()}
                .subscribe({list->
                    adapterBase.replace(list.list)
                    findViewById<TextView>(R.id.tvEmpty).goneIf(list.list.isNotEmpty())
                },{e->
                    ToastUtil.showError(e.toString())
                })
        }

    }

    inner class GroupSearchAdapter(groupHelper: GroupHelper? = null): BaseGroupAdapter(groupHelper, this@GroupSearchActivity) {

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            super.onBindItemViewHolder(holder, position)
            // The background follows the row's place in the list: one row gets round_one, and with
            // three rows, 0 is top, 1 is middle and 2 is bottom.
            holder.itemView.setBackgroundResource(
                if(position == 0 && position == dataList.size - 1) R.drawable.bg_group_round_one
                else if (position == 0) R.drawable.bg_group_round_top
                else if (position == dataList.size - 1) R.drawable.bg_group_round_bottom
                else R.drawable.bg_group_round_middle
            )
            val dataGroup = getItem(position) as DataGroup
            holder.itemView.findViewById<TextView>(R.id.tvRole).run {
                setTextColor(0xffa0a1ac.toInt())
                visible()
                // A null hot value is shown as the formatted value of 0.
                text = "活跃度：${(dataGroup.hot ?: 0).formatHotValue()}"
                drawable(R.mipmap.ic_group_hot)
            }
        }
    }
}
