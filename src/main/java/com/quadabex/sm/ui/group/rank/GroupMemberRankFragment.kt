/*
 * Displays one member leaderboard, consume or income, chosen by the flag set in newInstance. It
 * uses the hosting GroupMemberRankActivity's ViewModel rather than one of its own, so it reads the
 * same group. Its pull-to-refresh also reloads the activity's header and footer data. Each
 * successful reply replaces the whole list.
 */
package com.quadabex.sm.ui.group.rank

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_simple_list.*

class GroupMemberRankFragment : BaseFragment<NoViewModel>() {
    val adapter: GroupMemberRankAdapter by lazy { GroupMemberRankAdapter(requireContext()) }
    // requireArguments throws unless the fragment was created through newInstance.
    val isIncome: Boolean by lazy { requireArguments().getBoolean("isIncome") }
    // The cast ties this fragment to GroupMemberRankActivity; hosted anywhere else it throws
    // ClassCastException.
    val vm: GroupMemberRankViewModel get() = (context as GroupMemberRankActivity).viewModel


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        // A refresh reloads the activity's own rank info and group info as well as this list.
        refreshLayout.setOnRefreshListener {
            vm.getConsumeRankInfo()
            vm.getGroupInfo()
            getRanks()
        }
        tvEmpty.text = "榜单空空，首榜的位置在等你"
        getRanks()
    }

    var next: String? = null

    private fun getRanks() {
        vm.getLiveRank(isIncome) { rsp, error ->
            refreshLayout?.isRefreshing = false
            if (error == null) {
                // On success rsp is non-null. A null list is treated as empty, which also shows
                // the empty label.
                adapter.replace(rsp!!.list ?: arrayListOf())
                tvEmpty.visibleIf(rsp.list == null || rsp.list!!.isEmpty())
            } else {
                // On failure the current list is kept and only a toast is shown.
                ToastUtil.showError(error.message)
            }
        }
    }

    inner class GroupMemberRankAdapter(context: Context) : RankAdapter(context)

    companion object {
        fun newInstance(isIncome: Boolean): GroupMemberRankFragment {
            val fragment = GroupMemberRankFragment()
            val bundle = Bundle()
            bundle.putBoolean("isIncome", isIncome)
            fragment.arguments = bundle
            return fragment
        }
    }
}
