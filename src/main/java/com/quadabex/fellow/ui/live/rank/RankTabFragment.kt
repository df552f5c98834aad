/*
 * Shows a rank screen with two swipeable list pages, send and receive, tied to a tab strip, plus a
 * label counting down to the next reset. Arguments are read in onCreate and then used by the
 * adapter and the timer. onResume starts a CountDownTimer and onPause cancels and drops it, so the
 * label only ticks while the fragment is resumed. Tapping the label opens RankIntroFragment for
 * the selected tab.
 */
package com.quadabex.fellow.ui.live.rank

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.dip

class RankTabFragment : BaseFragment<NoViewModel>() {
    companion object {
        val TABS = arrayOf("贡献","魅力")
        /**
         * hostUser may be null and is stored as a null parcelable; showReceive picks the initial
         * page.
         */
        fun newInstance(action: String, hostUser: User? = null, showReceive: Boolean = false) : RankTabFragment {
            return RankTabFragment().apply {
                arguments = Bundle().apply {
                    putString("action", action)
                    putBoolean("show_receive", showReceive)
                    putParcelable("user",hostUser)
                }
            }
        }
    }
    lateinit var action: String
    var hostUser: User? = null
    var showReceive = false
    var task: RankCountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing action becomes "", which matches no branch in startCountDown, so no timer
        // starts and the label is left untouched.
        action = requireArguments().getString("action", "")
        hostUser = requireArguments().getParcelable("user")
        showReceive = requireArguments().getBoolean("show_receive")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_rank_tab, container, false)
        view.findViewById<ViewPager2>(R.id.viewPager).adapter = RankAdapter(this,hostUser)
        view.findViewById<TextView>(R.id.tv_countdown).clipCorner(view.context.dip(11))
        view.findViewById<TextView>(R.id.tv_countdown).onClick {
            RankIntroFragment.newInstance(view.findViewById<TabLayout>(R.id.rank_tab_layout).selectedTabPosition).show(requireActivity())
        }
        // The tab title comes from TABS[position], so TABS must have at least as many entries as
        // the adapter's item count.
        TabLayoutMediator(view.findViewById(R.id.rank_tab_layout), view.findViewById(R.id.viewPager)) { tab, position -> tab.text = TABS[position] }.attach()
        if (showReceive) {
            // Index 1 is the receive page. It is selected without animation, after the mediator is
            // attached.
            view.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        startCountDown()
    }

    override fun onPause() {
        super.onPause()
        // The task is nulled as well as cancelled, so that for "total" (which never creates a
        // timer) the start and onTick calls in startCountDown do nothing.
        task?.cancel()
        task = null
    }

    private fun startCountDown() {
        // Any running timer is cancelled before it is replaced, so two timers never write the
        // label at once.
        task?.cancel()
        if (action == "day") {
            task = RankCountDownTimer(TimeUtil.getRemainMillisFromNextDay(), 1000)
        } else if (action == "month") {
            task = RankCountDownTimer(TimeUtil.getRemainMillisFromNextMonth(), 1000)
        } else if (action == "total"){
            view?.findViewById<TextView>(R.id.tv_countdown)?.text = "总榜不清零"
        }
        task?.start()
        // Show the remaining time right away instead of waiting for the first tick
        task?.onTick(task!!.millisInFuture)
    }

    inner class RankAdapter(fragment: Fragment,val hostUser: User? = null) : FragmentStateAdapter(fragment) {
        /**
         * Position 0 is the "send" list and position 1 the "receive" list, matching the order of
         * TABS. A new list fragment is built on every createFragment call.
         */
        private val statuses = arrayOf("send", "receive")

        override fun getItemCount() = statuses.size

        override fun createFragment(position: Int): Fragment = RankListFragment.newInstance(action, statuses[position], hostUser)
    }

    /**
     * millisInFuture is kept as a property so that startCountDown can pass the full duration to
     * onTick.
     */
    inner class RankCountDownTimer(val millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Nothing happens at zero: the label keeps its last text until the next onResume starts a
         * new timer.
         */
        override fun onFinish() {
        }

        override fun onTick(millisUntilFinished: Long) {
            // Example: 90061000 ms gives day 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1 and
            // seconds 90061 % 60 = 1.
            val day = millisUntilFinished / (24 * 3600 * 1000)
            val hours = millisUntilFinished / 3600 / 1000 % 24
            val minutes = millisUntilFinished / 60 / 1000 % 60
            val seconds = millisUntilFinished / 1000 % 60
            view?.findViewById<TextView>(R.id.tv_countdown)?.apply {
                if (action == "day") {
                    // The daily text leaves out days, since less than a day remains until the next
                    // day starts.
                    text = String.format("日榜单清零还有%02d小时%02d分%02d秒", hours, minutes, seconds)
                } else if (action == "month") {
                    text = String.format("月榜单清零还有%d天%02d小时%02d分%02d秒", day, hours, minutes, seconds)
                } else if (action == "total") {
                    text = "总榜不清零"
                }
            }

        }
    }
}
