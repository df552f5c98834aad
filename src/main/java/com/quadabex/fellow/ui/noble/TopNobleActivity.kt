/*
 * Shows a ranking of noble users that can be switched by noble tier (three tabs) and by period
 * (current or previous, toggled by a button). Each period's list is fetched once through
 * topNobles, kept in a field and then filtered on the device by the selected tier, so changing
 * tabs never hits the network. Both selectNoble and switch end in refreshUser, which draws
 * whichever cached list matches isLastWeek. onCreate must run initViews before selectNoble,
 * because selectNoble uses the lateinit fragmentContainerHelper.
 */
package com.quadabex.fellow.ui.noble

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.leaf.library.StatusBarUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gradientBtnBg
import com.quadabex.fellow.model.DataTopNobleUser
import com.quadabex.fellow.model.EnumNoble
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.SubNavigator
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_top_noble.*
import net.lucode.hackware.magicindicator.FragmentContainerHelper

class TopNobleActivity : BaseActivity<NoViewModel>() {

    /**
     * The order here sets the tab order, and tab indexes map back into this list in both the
     * navigator callback and handlePageSelected.
     */
    private val dataNobles = arrayListOf(EnumNoble.Super_King, EnumNoble.King, EnumNoble.Monarch)

    //当前页切换的用户
    private var isLastWeek = 0

    //当前选择的贵族
    private var selectedNoble: EnumNoble? = null

    //当前周用户
    private var currentWeekList: List<DataTopNobleUser>? = null
    //上周用户
    private var lastWeekList: List<DataTopNobleUser>? = null

    private val adapter = UserAdapter()

    private lateinit var fragmentContainerHelper: FragmentContainerHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_noble)
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setTransparentForWindow(this)
        StatusBarUtil.setPaddingTop(this, layoutHeader)
        initViews()
        // Runs before switch so the tier filter is already set when the first response arrives.
        selectNoble(EnumNoble.Super_King) //默认选择超王贵族
        switch()
    }

    private fun initViews() {
        fragmentContainerHelper = FragmentContainerHelper(nobleTabs)
        // Tab 0 starts highlighted, matching the default Super_King; the callback gets the clicked
        // index and maps it through dataNobles.
        nobleTabs.navigator = SubNavigator(this,ArrayList(dataNobles.map {
            it.title }),0,14f,1.2f,0xff8a795d.toInt(), 0xffffe0b0.toInt(),5.dp,5.dp,0xffffd1b6.toInt(),12.dp){
            selectNoble(dataNobles[it])
        }
        btnSwitchWeek.background = 11.dp.gradientBtnBg(intArrayOf(0xffffe3d2.toInt(), 0xfff4c2a6.toInt()))
        btnSwitchWeek.setOnClickListener {
            // Flips between 0 and 1, e.g. 0 becomes 1 and the previous period is shown or
            // requested.
            isLastWeek = if (isLastWeek == 0) 1 else 0 //1表示上周
            switch()
        }

        recyclerView.adapter = adapter
    }

    /**
     * Labels the button with the other period, then shows the cached list or fetches it if absent.
     */
    private fun switch() {
        if (isLastWeek == 0) {
            btnSwitchWeek.text = "上月贵族"
            if (currentWeekList != null) {
                refreshUser()
            } else {
                // 如果本周数据不存在则请求网络数据
                requestData()
            }
        } else {
            btnSwitchWeek.text = "本月贵族"
            if (lastWeekList != null) {
                refreshUser()
            } else {
                // 如果上周数据不存在则请求网络数据
                requestData()
            }
        }
    }

    private fun refreshUser() {
        val weekList = if (isLastWeek == 0) currentWeekList else lastWeekList
        // Keeps users whose level equals the selected tier's value, e.g. with King selected only
        // King users of that period are listed.
        adapter.setList(weekList?.filter {
            it.level == selectedNoble?.value
        })
    }

    private fun requestData() {
        // Posted with a 500 ms delay, so a response faster than that never shows the dialog;
        // cancelLoading drops it if it has not run yet.
        val delayLoading = Runnable {
            showLoadingDialog()
        }
        showLoading(delayLoading)
        // Captured now because isLastWeek can be toggled again before the response arrives.
        val week = isLastWeek
        compositeDisposable.add(ApiService.api.topNobles(week).compose(
            RxSchedulers.ioMapMain()
        ).doOnDispose { decorContentView().removeCallbacks(delayLoading) }.subscribe({
            cancelLoading(delayLoading)
            // The response is cached under the week that was requested, so switch() can later
            // reuse it without another request.
            if (week == 0) currentWeekList = it.list else lastWeekList = it.list
            // Attached only after the first success, so the "no data" text is not shown while the
            // first load is still pending.
            if (!adapter.hasEmptyView()) adapter.setEmptyView(emptyView)

            // Draws the list for the current isLastWeek, which may differ from week if the user
            // toggled meanwhile.
            refreshUser()
        }, {
            cancelLoading(delayLoading)
            // On failure nothing is cached, and the current state is redrawn as it was.
            refreshUser()
        }))
    }

    private fun showLoading(task: Runnable) {
        decorContentView().postDelayed(task, 500)
    }

    private fun cancelLoading(task: Runnable) {
        decorContentView().removeCallbacks(task)
        dismissLoadingDialog()
    }

    private fun selectNoble(noble: EnumNoble) {
        // The first call from onCreate always passes, since selectedNoble starts null.
        if (selectedNoble == noble) return
        fragmentContainerHelper.handlePageSelected(dataNobles.indexOf(noble))
        selectedNoble = noble
        imgNoble.setImageResource(noble.img)

        rootLayout.setBackgroundColor(
            when (noble) {
                EnumNoble.King -> 0xff0d022b.toInt()
                EnumNoble.Monarch -> 0xff15081b.toInt()
                else -> 0xff1c0000.toInt()
            }
        )
        bgRipple.setImageResource(
            when (noble) {
                EnumNoble.King -> R.mipmap.bg_noble_header_3
                EnumNoble.Monarch -> R.mipmap.bg_noble_header_4
                else -> R.mipmap.bg_noble_header_2
            }
        )
        refreshUser()
    }

    /**
     * Created on first use, which is the first successful response.
     */
    private val emptyView: TextView by lazy {
        TextView(this).apply {
            layoutParams = ViewGroup.LayoutParams(-1, 300.dp)
            gravity = Gravity.CENTER
            text = "暂无数据"
            textSize = 14f
            setTextColor(0xff8a795d.toInt())
        }
    }

    /**
     * Layout id 0 because rows are built in code in createBaseViewHolder.
     */
    private inner class UserAdapter :
        BaseQuickAdapter<DataTopNobleUser, BaseViewHolder>(0) {
        override fun createBaseViewHolder(parent: ViewGroup, layoutResId: Int): BaseViewHolder {
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(0,8.dp,0,8.dp)
            layout.addView(RoundedImageView(context).apply {
                isOval = true
            }, LinearLayout.LayoutParams(60.dp, 60.dp).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            layout.addView(TextView(context).apply {
                textSize = 12f
                setTextColor(0xffffe0b0.toInt())
                gravity = Gravity.CENTER_HORIZONTAL
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = 10.dp
            })
            return BaseViewHolder(layout)
        }

        override fun convert(holder: BaseViewHolder, item: DataTopNobleUser) {
            // Relies on the child order set in createBaseViewHolder: the avatar at index 0 and the
            // name at index 1.
            val imgAvatar = (holder.itemView as ViewGroup).getChildAt(0) as ImageView
            GlideUtil.loadAvatar(
                context, imgAvatar,
                item.avatar, item.gender ?: "", "mthumb"
            )
            (holder.itemView as ViewGroup).getChildAt(1).apply {
                this as TextView
                this.text = item.nickname
            }
            // Set on every bind, so a recycled row opens the user it currently shows.
            holder.itemView.setOnClickListener {
                UserDetailActivity.start(context, item.id)
            }
        }
    }

}
