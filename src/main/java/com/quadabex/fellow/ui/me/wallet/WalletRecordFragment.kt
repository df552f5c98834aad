/*
 * Shows one kind of wallet history (coin, income or diamond, picked by the fragment argument) as a
 * paged list with pull-to-refresh. A pull-down or initialize starts the view model's refresh
 * action in the HEADER direction. Reaching the end of the list starts it in the FOOTER direction.
 * The view model fills the shared adapter, and when the loading flag turns false the refresh
 * spinner stops. bindViewModel must assign recordType and adapter before any refresh runs, because
 * the view model's request reads both.
 */
package com.quadabex.fellow.ui.me.wallet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.base.LazyFragment
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.WalletRecord
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_wallet_record.view.*
import kotlinx.android.synthetic.main.item_wallet_record.view.*
import org.jetbrains.anko.setTextColorResource

class WalletRecordFragment : LazyFragment<WalletRecordViewModel>() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val view = inflater.inflate(R.layout.fragment_wallet_record, container, false)

        view.refreshLayout.config()
        view.refreshLayout.setOnRefreshListener {
            viewModel.refreshAction.start(RefreshDirection.HEADER)
        }

        return view
    }

    override fun initialize() {
        super.initialize()
        // Shows the spinner for the first load; the loading observer clears it once the request
        // stops loading.
        view?.refreshLayout?.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)
    }

    override fun bindViewModel() {

        // Falls back to COIN when the key is absent, but arguments itself must be non-null, as
        // newInstance ensures.
        viewModel.recordType = arguments!!.getString(EXTRA_RECORD_TYPE, COIN)

        viewModel.adapter = WalletRecordAdapter(requireContext())
        view?.let {
            val recyclerView = it.recyclerView
            val adapter = viewModel.adapter
            // Show the empty hint whenever the list has no records
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Only the whole-set callback is overridden, so the hint updates only when the
                // adapter reports a full data change, not item-range inserts or removals.
                override fun onChanged() {
                    val empty = it.tv_empty
                    empty.visibleIf(adapter.dataList.isEmpty())
                }
            })
            // Reaching the end asks for the next page using the cursor stored in the view model.
            adapter.onLoad {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
            recyclerView.adapter = adapter
        }

        // Stops the spinner after a load in either direction, since both share this one loading
        // flag.
        viewModel.refreshAction.loading.observe(this, Observer {
            if (!it) {
                view?.refreshLayout?.isRefreshing = false
            }
        })
    }

    companion object {
        const val COIN = "coin_record"
        const val INCOME = "income_record"
        const val DIAMOND = "diamond_record"
        private const val EXTRA_RECORD_TYPE = "recordType"

        fun newInstance(recordType: String): WalletRecordFragment {
            val fragment = WalletRecordFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_RECORD_TYPE, recordType)
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Inner so that binding can read the fragment's viewModel.recordType for each row.
     */
    inner class WalletRecordAdapter(context: Context) : LoadMoreAdapter<WalletRecord>(context) {


        override fun convertView(viewType: Int) = R.layout.item_wallet_record

        override fun onBindItemViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val wallet = getItem(position) as WalletRecord
            itemView.txtTitle.text = wallet.name
            itemView.txtSubtitle.text = wallet.subtitle
            itemView.txtSubtitle.goneIf(wallet.subtitle.isEmpty())
            itemView.txtTime.text = TimeUtil.fromNow(wallet.created_at.toLong())
            // INCOME and any unknown type fall to the else branch and clear the trailing icon,
            // which also resets a recycled row that showed one.
            when (viewModel.recordType) {
                COIN -> itemView.txtChange.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.mipmap.ic_recharge_coin,
                        0
                )
                DIAMOND -> itemView.txtChange.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.mipmap.recharge_diamond,
                        0
                )
                else -> itemView.txtChange.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                )
            }
            // Coin and income amounts go through formatPrice, while diamond amounts show the raw
            // change value.
            var text = if (viewModel.recordType == COIN || viewModel.recordType == INCOME) {
                wallet.change.formatPrice()
            } else {
                wallet.change
            }
            // Only positive amounts get a plus; negatives keep their own minus and zero gets no
            // sign, so a diamond change of 5 shows "+5" and -3 shows "-3".
            if (wallet.change > 0) {
                text = "+$text"
            }
            if (viewModel.recordType == INCOME) {
                // Income rows then get the currency suffix after any sign, e.g. "+" followed by
                // the formatted amount and 元.
                text = "${text}元"
            }
            itemView.txtChange.text = text.toString()
            // Positive changes use the main text colour; zero and negative changes use the red
            // price colour.
            itemView.txtChange.setTextColorResource(if (wallet.change > 0) R.color.mainText else R.color.redPrice)

        }

    }
}
