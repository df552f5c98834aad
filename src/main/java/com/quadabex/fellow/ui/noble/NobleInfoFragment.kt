/*
 * Shows the signed-in user's noble rank page: a row of rank tabs, a status line, a progress bar
 * toward the next rank, and a grid of privilege tiles. onViewCreated builds the views, asks
 * CacheManager to sync, then observes CacheManager.nobleOb. Each non-null update picks a tab
 * through selectNoble and redraws the progress through refreshNobleInfo. selectNoble stores
 * selectedNoble, which the adapter reads to dim locked tiles. Tapping a tile opens
 * PrivilegeDialog, which loads that rank's privilege detail from ApiService once and caches it.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.gradientBtnBg
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.getMipMapResourceId
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataNoblePrivilege
import com.quadabex.fellow.model.EnumNoble
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.WebActivity
import com.quadabex.fellow.util.DateUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.SubNavigator
import com.quadabex.taowo.R

import java.util.Date


import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.MagicIndicator

class NobleInfoFragment : BaseFragment<NoViewModel>() {

    /**
     * Tab list: every EnumNoble entry except the first. The last entry is also dropped unless the
     * cached user's room_extra.lord.ally is true. Tab positions from the navigator index straight
     * into this list.
     */
    private val dataNobles = EnumNoble.values().toMutableList().apply {
        removeAt(0)
        if (CacheManager.getUser()?.room_extra?.lord?.ally != true)
            removeLast()
    }

    /**
     * Assigned in initViews. It must exist before selectNoble runs, which is why initViews is
     * called before the observer is registered.
     */
    private lateinit var fragmentContainerHelper: FragmentContainerHelper
    private val privilegeAdapter = PrivilegeAdapter()

    /**
     * Each id is used as the icon suffix ic_noble_privilege_<id> and is compared with
     * privilegeCount to decide whether the tile is unlocked. Id 11 opens ContinuousNobleActivity
     * instead of the dialog.
     */
    private val privileges = arrayListOf(                               //贵族特权样式文案
        Privilege(0, "贵族勋章"),
        Privilege(1, "聊聊底纹"),
        Privilege(2, "隐藏贵族等级"),
        Privilege(3, "贵族资料卡"),
        Privilege(4, "贵族弹幕"),
        Privilege(5, "贵族礼物"),
        Privilege(6, "头像边框"),
        Privilege(7, "贵族入场条"),
        Privilege(8, "尊贵入场特效"),
        Privilege(9, "升级横幅通知"),
        Privilege(10, "超级管理员"),
        Privilege(11, "连续身份福利"),
        Privilege(12, "帝王盟友"),
        Privilege(13, "热门推荐"),
    )

    /**
     * Null until the first successful selectNoble. While null, the adapter treats privilegeCount
     * as 0, so every tile is dimmed.
     */
    private var selectedNoble: EnumNoble? = null

    /**
     * Reads the latest cached value without subscribing. Callers return early when it is null.
     */
    private fun getNobleInfo() = CacheManager.nobleOb.value

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_noble_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // The sync is started only after initViews, so any value it delivers finds
        // fragmentContainerHelper ready.
        CacheManager.syncNoble()

        CacheManager.nobleOb.observe(viewLifecycleOwner) {
            if (it != null) {
                // The ally flag wins over the numeric level, but only when the Allay tab survived
                // the filter in dataNobles. A None level falls back to the Ranger tab so that some
                // tab is always highlighted.
                var noble = EnumNoble.typeOfValue(it.level)
                if (it.is_ally && dataNobles.contains(EnumNoble.Allay))
                    noble = EnumNoble.Allay
                else if (noble == EnumNoble.None)
                    noble = EnumNoble.Ranger

                selectNoble(noble)
                // Runs on every emission, even when selectNoble returned early because the tab had
                // not changed.
                refreshNobleInfo()
            }
        }
    }

    private fun refreshNobleInfo() {
        val nobleInfo = getNobleInfo() ?: return
        // The span colours only the exp digits inside the sentence.
        val expStr = nobleInfo.exp.toString()
        requireView().findViewById<TextView>(R.id.tvMyNobleExp).text =
            SpannableString("本月已累计 $expStr 贵族值").apply {
                setSpan(expStr, ForegroundColorSpan(0xFFFFF5CD.toInt()))
            }

        // Finds the first rank whose threshold (needCoins × 10000) is still above the user's exp.
        // That rank is the next target, and the rank one value below it is treated as the current
        // one.
        val desNoble = EnumNoble.values().firstOrNull {
            nobleInfo.exp < (it.needCoins * 10000)
        }
        // Bar positions, in percent, of each rank boundary, indexed by rank value.
        val scales = intArrayOf(0, 4, 18, 30, 44, 56, 69, 82, 94)

        // If exp meets every threshold (null), or the target is None, both bars are shown full.
        if (desNoble != null && desNoble != EnumNoble.None) {
            val myNoble = EnumNoble.typeOfValue(desNoble.value - 1)
            requireView().findViewById<NobleProgressBar>(R.id.seekBar).apply {
                // Linear interpolation inside the current segment. Example: current rank value 2
                // with needCoins 10, target needCoins 30, exp 200000. That gives 20 units, 50% of
                // the way, so 18 + (30−18)×10/20 = 24.
                progress =
                    scales[myNoble.value] + ((scales[myNoble.value + 1] - scales[myNoble.value])
                            * (nobleInfo.exp / 10000f - myNoble.needCoins)
                            / (desNoble.needCoins - myNoble.needCoins)).toInt()
            }

            // The tick image uses its own positions, indexed by the current rank rather than the
            // target.
            val nobleScales = intArrayOf(0, 12, 24, 36, 49, 63, 76, 86)
            requireView().findViewById<NobleScalesView>(R.id.imgScales).progress = nobleScales[myNoble.value]
        } else {
            requireView().findViewById<NobleProgressBar>(R.id.seekBar).progress = 100
            requireView().findViewById<NobleScalesView>(R.id.imgScales).progress = 100
        }
    }

    private fun initViews() {
        fragmentContainerHelper = FragmentContainerHelper(requireView().findViewById(R.id.nobleTabs))

        // The navigator callback passes the tab position, which is mapped back through dataNobles.
        requireView().findViewById<MagicIndicator>(R.id.nobleTabs).setNavigator(
            SubNavigator(requireContext(), ArrayList(dataNobles.map { it.title }), 0, 14f, 1f,
                0xFF877868.toInt(), 0xFFFFD1B6.toInt(),
                5.dp, 5.dp, 0xFFFFD1B6.toInt(), 12.dp) {
                selectNoble(dataNobles[it])
            }
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = privilegeAdapter
        privilegeAdapter.setList(privileges)

        requireView().findViewById<TextView>(R.id.tvNobleStatus)
            .background = 2.dp.btnBg(0x20000000)

        requireView().findViewById<LinearLayout>(R.id.layoutProgress)
            .setBackgroundColor(0xFF423451.toInt())

        requireView().findViewById<TextView>(R.id.btnTopNoble).background = 11.dp.gradientBtnBg(intArrayOf(0xFFFFE3D2.toInt(), 0xFFF4C2A6.toInt()))

        // Opens the rules page inside the in-app WebActivity.
        requireView().findViewById<TextView>(R.id.btnRules).setOnClickListener {
            WebActivity.jump(
                requireContext(),
                "http://www.noble-app.example/lord_rules/level/index.html"
            )
        }

        requireView().findViewById<TextView>(R.id.btnTopNoble).setOnClickListener {
            startActivity(Intent(requireContext(), TopNobleActivity::class.java))
        }

        requireView().findViewById<ImageView>(R.id.btnMyNobleRecords).setOnClickListener {
            startActivity(Intent(requireContext(), NobleRecordsActivity::class.java))
        }
    }

    private fun selectNoble(noble: EnumNoble) {
        // Skips a redraw when the same tab is chosen again. Note that nothing is stored if the
        // noble info is still missing.
        if (selectedNoble == noble) return

        val nobleInfo = getNobleInfo() ?: return
        // Moves the indicator to the tab of the chosen rank, even when the selection came from the
        // observer rather than a tap.
        fragmentContainerHelper.handlePageSelected(dataNobles.indexOf(noble))
        selectedNoble = noble
        requireView().findViewById<TextView>(R.id.tvPrivilegeCount).text =
            "专属特权 ${noble.privilegeCount}/14"

        // A full rebind is needed because convert reads selectedNoble to decide tile alpha and
        // click targets.
        privilegeAdapter.notifyDataSetChanged()

        val myNoble = EnumNoble.typeOfValue(nobleInfo.level)
        // Both strings stay empty when the user does not hold the viewed rank. The empty web
        // string then switches the label to the "not yet" text.
        var web = ""
        var txt = ""
        if (noble == EnumNoble.Allay) {
            // The Allay tab shows a status only when the user is an ally, using ally_expire_at
            // instead of expire_at.
            if (nobleInfo.is_ally) {
                web = "当前等级帝王盟友"
                txt = "有效期至" + nobleInfo.ally_expire_at.let {
                    DateUtil.format(Date((it * 1000).toLong()), "yyyy.M.d")
                }
            }
        } else if (nobleInfo.level >= noble.value) {
            web = "当前等级" + myNoble.title
            // Expiry values are seconds and are multiplied by 1000 for Date. Values at or above
            // this limit are shown as permanent.
            txt = if (nobleInfo.expire_at < 2.533392E11)
                "有效期至" + nobleInfo.expire_at.let { DateUtil.format(Date((it * 1000).toLong()), "yyyy.M.d") }
            else "有效期永久"
        }

        if (web.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNobleStatus).text =
                "暂未成为${noble.title}"
        } else {
            requireView().findViewById<TextView>(R.id.tvNobleStatus).text =
                SpannableString("$web $txt").apply {
                    // Only the leading status part is whitened. The date part keeps the TextView's
                    // own colour.
                    setSpan(ForegroundColorSpan(0xFFFFFFFF.toInt()), 0, web.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
        }
        requireView().findViewById<ImageView>(R.id.imgNoble).setImageResource(noble.img)

        // Picks the page theme for the chosen tab. Super_King and Allay share the red theme,
        // Monarch and King each have their own, and every other rank uses the grey one.
        when (noble) {
            EnumNoble.Super_King, EnumNoble.Allay -> {
                view?.setBackgroundColor(0xFF1C0000.toInt())
                requireView().findViewById<LinearLayout>(R.id.layoutProgress)
                    .setBackground(
                        GradientDrawable().apply {
                            setColor(0xFF240000.toInt())
                            // GradientDrawable radii come in x,y pairs clockwise from top-left, so
                            // only the two top corners are rounded.
                            cornerRadii = floatArrayOf(
                                8f.dp, 8f.dp, 8f.dp, 8f.dp,
                                0f, 0f, 0f, 0f
                            )
                        }
                    )
                requireView().findViewById<ImageView>(R.id.bgRipple)
                    .setImageResource(R.mipmap.bg_noble_header_4)
                requireView().findViewById<TextView>(R.id.tvPrivilegeCount)
                    .background = 6.dp.strokeBtn(0xFFFFE0B0.toInt(), 1.dp, 0xFF2D1414.toInt())
            }
            EnumNoble.Monarch -> {
                view?.setBackgroundColor(0xFF15081B.toInt())
                requireView().findViewById<LinearLayout>(R.id.layoutProgress)
                    .setBackground(
                        GradientDrawable().apply {
                            setColor(0xFF240632.toInt())
                            cornerRadii = floatArrayOf(
                                8f.dp, 8f.dp, 8f.dp, 8f.dp,
                                0f, 0f, 0f, 0f
                            )
                        }
                    )
                requireView().findViewById<ImageView>(R.id.bgRipple)
                    .setImageResource(R.mipmap.bg_noble_header_2)
                requireView().findViewById<TextView>(R.id.tvPrivilegeCount)
                    .background = 6.dp.strokeBtn(0xFFFFE0B0.toInt(), 1.dp, 0xFF271B2C.toInt())
            }
            EnumNoble.King -> {
                view?.setBackgroundColor(0xFF0D022B.toInt())
                requireView().findViewById<LinearLayout>(R.id.layoutProgress)
                    .setBackground(
                        GradientDrawable().apply {
                            setColor(0xFF12023D.toInt())
                            cornerRadii = floatArrayOf(
                                8f.dp, 8f.dp, 8f.dp, 8f.dp,
                                0f, 0f, 0f, 0f
                            )
                        }
                    )
                requireView().findViewById<ImageView>(R.id.bgRipple)
                    .setImageResource(R.mipmap.bg_noble_header_3)
                requireView().findViewById<TextView>(R.id.tvPrivilegeCount)
                    .background = 6.dp.strokeBtn(0xFFFFE0B0.toInt(), 1.dp, 0xFF1F153B.toInt())
            }
            else -> {
                view?.setBackgroundColor(0xFF292A2F.toInt())
                requireView().findViewById<LinearLayout>(R.id.layoutProgress)
                    .setBackground(
                        GradientDrawable().apply {
                            setColor(0xFF30313A.toInt())
                            cornerRadii = floatArrayOf(
                                8f.dp, 8f.dp, 8f.dp, 8f.dp,
                                0f, 0f, 0f, 0f
                            )
                        }
                    )
                requireView().findViewById<ImageView>(R.id.bgRipple)
                    .setImageResource(R.mipmap.bg_noble_header_1)
                requireView().findViewById<TextView>(R.id.tvPrivilegeCount)
                    .background = 6.dp.strokeBtn(0xFFFFE0B0.toInt(), 1.dp, 0xFF393A3F.toInt())
            }
        }
    }

    /**
     * Static tile data; id links the tile to its icon and to the unlock order.
     */
    private class Privilege(val id: Int, val title: String)

    /**
     * The layout id is 0 because the item view is built in code in onCreateDefViewHolder.
     */
    private inner class PrivilegeAdapter : BaseQuickAdapter<Privilege, BaseViewHolder>(0) {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
            BaseViewHolder(
                TextView(context).apply {
                    textSize = 12f
                    setTextColor(0xFFFFD5BC.toInt())
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER
                    layoutParams = GridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Vertical padding plus the drawable padding gives each grid cell its height,
                    // since the icon sits above the text.
                    setPadding(0, 20.dp, 0, 20.dp)
                    compoundDrawablePadding = 12.dp
                }
            )

        override fun convert(holder: BaseViewHolder, item: Privilege) {
            (holder.itemView as TextView).apply {
                text = item.title
                // The top drawable is resolved by name at bind time, so a missing icon name
                // directly affects what is drawn.
                setCompoundDrawablesWithIntrinsicBounds(
                    0, getMipMapResourceId(context, "ic_noble_privilege_${item.id}"), 0, 0
                )
                // Privileges unlock in id order. With privilegeCount 5, ids 0–4 are bright and the
                // rest are drawn at 40%.
                val show = item.id < (selectedNoble?.privilegeCount ?: 0)
                alpha = if (show) 1f else 0.4f
                setOnClickListener {
                    // Passes 0 when the viewed rank is Super_King or the tile is locked, otherwise
                    // 1.
                    if (item.id == 11) {
                        ContinuousNobleActivity.start(
                            context,
                            if (selectedNoble == EnumNoble.Super_King || !show) 0 else 1
                        )
                    } else if (show && selectedNoble != null)
                        privilegeDialog.show(selectedNoble!!, item)
                    else
                        privilegeDialog.show(EnumNoble.Super_King, item)
                }
            }
        }
    }

    /**
     * Created on the first tile tap, so requireContext is called only while the fragment is
     * attached.
     */
    private val privilegeDialog: PrivilegeDialog by lazy { PrivilegeDialog(requireContext()) }

    private inner class PrivilegeDialog(context: Context) : GlobalDialog(context) {

        /**
         * Per-dialog cache keyed "<rank value>_<privilege id>", for example "3_5". It lives as
         * long as this fragment's dialog instance.
         */
        private val datas = mutableMapOf<String, DataNoblePrivilege>()

        fun show(noble: EnumNoble, privilege: Privilege) {
            // The image width is reset to 231dp on every show, before any content is loaded.
            findViewById<ImageView>(com.quadabex.taowo.R.id.img).run {
                val lp = layoutParams as LinearLayout.LayoutParams
                lp.width = 231.dp
                layoutParams = lp
            }
            val key = "${noble.value}_${privilege.id}"
            // On a cache miss, a delayed loading indicator is scheduled and the request runs off
            // the main thread, with results delivered on it.
            if (datas[key] == null) {
                val runnable = Runnable { showLoadingDialog(false) }
                showLoading(this@NobleInfoFragment, runnable)
                ApiService.api.noblePrivilege(noble.value, privilege.id).compose(
                    RxSchedulers.ioMapMain()
                ).subscribe({
                    cancelLoading(this@NobleInfoFragment, runnable)
                    // The result is cached even if the fragment's view is already gone. Only the
                    // refresh and show steps are skipped in that case.
                    datas[key] = it
                    if (this@NobleInfoFragment.view == null) return@subscribe
                    refresh(it)
                    show()
                }) {
                    cancelLoading(this@NobleInfoFragment, runnable)
                    // A failed request caches nothing, so the next tap on the same tile tries
                    // again.
                    ToastUtil.showError(it.message)
                }
            } else {
                // Cache hits show immediately with no loading indicator.
                refresh(datas[key]!!)
                show()
            }
        }

        // The loading dialog only appears if the request takes longer than 500 ms
        private fun showLoading(view: NobleInfoFragment, runnable: Runnable) {
            // When the fragment has no view, nothing is posted and no loading indicator appears.
            view.view?.postDelayed(runnable, 500)
        }

        private fun cancelLoading(view: NobleInfoFragment, runnable: Runnable) {
            // Removing the pending runnable stops the indicator from popping up after a fast
            // response. The dismiss call covers the case where it already showed.
            view.view?.removeCallbacks(runnable)
            view.dismissLoadingDialog()
        }
    }

}
