/*
 * Shows consecutive noble membership for two tiers, one per tab: index 0 is Super_King and index 1
 * is Monarch. onCreate adds three month markers under the progress bar, selects the tab passed in
 * "extra_index", observes the cached noble data to redraw the bar, and fetches the rules from the
 * API. The response is kept in map and turned into one prebuilt rules view per tier, so switching
 * tabs only swaps views and rereads the tip, without another request. selectTab drives every
 * refresh, and the rules and tip refreshers do nothing until the response has arrived.
 */
package com.quadabex.fellow.ui.noble

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil

import com.leaf.library.StatusBarUtil
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.ovalBg
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.EnumNoble
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.taowo.R
import com.quadabex.taowo.databinding.ActivityContinuousNobleBinding

class ContinuousNobleActivity : BaseActivity<NoViewModel>() {

    companion object {
        /**
         * The index chooses the first tab shown. Values other than 0 and 1 highlight neither tab
         * button.
         */
        fun start(context: Context, index: Int) {
            context.startActivity(Intent(context, ContinuousNobleActivity::class.java).putExtra("extra_index", index))
        }
    }

    private lateinit var binding: ActivityContinuousNobleBinding

    /**
     * -1 means no tab is selected yet, so the same-index check in selectTab never skips the first
     * call.
     */
    private var selectTabIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_continuous_noble)
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setTransparentForWindow(this)
        StatusBarUtil.setPaddingTop(this, binding.layoutHeader)

        // Adds three equal-weight cells for months 1 to 3. Each label is right-aligned, so it sits
        // at the end of its third of the bar.
        for (month in 1..3) {
            val scaleView = createScaleView(month)
            val params = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.weight = 1f
            binding.layoutScales.addView(scaleView, params)
        }

        binding.btnKing.setOnClickListener { selectTab(0) }
        binding.btnMonarch.setOnClickListener { selectTab(1) }

        // Falls back to tab 0 when the extra is missing.
        selectTab(intent.getIntExtra("extra_index", 0))

        // Null values are ignored. Each non-null value redraws the progress bar for the tab
        // currently selected.
        CacheManager.nobleOb.observe(this) {
            it ?: return@observe
            refreshProgress()
        }

        // Only show the loading dialog if the request takes longer than 500 ms
        val goTimeout = Runnable {
            showLoadingDialog()
        }
        // goTimeout is removed on success, on error and on dispose, so the loading dialog cannot
        // appear after the request has finished or the subscription has been cleared.
        binding.root.postDelayed(goTimeout, 500)
        compositeDisposable.add(ApiService.api.continuousNobleRules().compose(RxSchedulers.ioMapMain())
            .doOnDispose { binding.root.removeCallbacks(goTimeout) }.subscribe({ map ->
            binding.root.removeCallbacks(goTimeout)
            dismissLoadingDialog()

            this@ContinuousNobleActivity.map = map
            // Each tier's rules are looked up with the tier's value as a string key. The unchecked
            // cast assumes a list of maps with "title" and "content" entries.
            rulesView0 =
                createRulesView(map[EnumNoble.Super_King.value.toString()] as List<Map<String, String>>)
            rulesView1 =
                createRulesView(map[EnumNoble.Monarch.value.toString()] as List<Map<String, String>>)
            // Both refreshes run here because selectTab already ran in onCreate while map and the
            // rules views were still null.
            refreshRules()
            refreshProgressTip()
        }, {
            binding.root.removeCallbacks(goTimeout)
            dismissLoadingDialog()
        }))
    }

    private var map: Map<String, Any>? = null

    /**
     * Reads the maximum month count for the current tier and maps it to a fill percentage. For
     * example, max 2 gives 63, while any value other than 0, 1 or 2 fills the bar to 100.
     */
    private fun refreshProgress() {
        val max = if (selectTabIndex == 0) {
            CacheManager.nobleOb.value?.max_super_king_month ?: 0
        } else {
            CacheManager.nobleOb.value?.max_monarch_month ?: 0
        }
        binding.progressBar.progress = when (max) {
            0 -> 0
            1 -> 28
            2 -> 63
            else -> 100
        }
    }

    /**
     * The tip key depends on the tab. If the value is missing or is not a string, tipView keeps
     * its previous text.
     */
    private fun refreshProgressTip() {
        map?.apply {
            val tip =
                get(if (selectTabIndex == 0) "super_king_process" else "monarch_process") as? String
            if (tip != null) binding.tipView.refresh(tip)
        }
    }

    private var rulesView0: View? = null
    private var rulesView1: View? = null

    /**
     * Each rule map becomes a bold white title with a 5dp dot, followed by dimmer content text 6dp
     * below. A missing key leaves that text empty.
     */
    private fun createRulesView(rules: List<Map<String, String>>): View {
        val container = LinearLayout(this)
        container.setPadding(15.dp, 0, 15.dp, 0)
        container.orientation = LinearLayout.VERTICAL

        rules.forEach { m ->
            val titleView = TextView(container.context)
            titleView.textSize = 14f
            titleView.setTextColor(Color.WHITE)
            titleView.typeface = Typeface.DEFAULT_BOLD
            titleView.compoundDrawablePadding = 5.dp
            titleView.gravity = Gravity.CENTER_VERTICAL
            titleView.text = m["title"]
            val dot = Color.WHITE.ovalBg()
            dot.setBounds(0, 0, 5.dp, 5.dp)
            titleView.setCompoundDrawables(dot, null, null, null)
            val titleParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            titleParams.topMargin = 20.dp
            container.addView(titleView, titleParams)

            val contentView = TextView(container.context)
            contentView.textSize = 13f
            contentView.setTextColor(0x90ffffff.toInt())
            contentView.text = m["content"]
            contentView.setLineSpacing(3f.dp, 1f)
            val contentParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            contentParams.topMargin = 6.dp
            container.addView(contentView, contentParams)
        }

        return container
    }

    private fun refreshRules() {
        // Clearing the container first detaches the cached view before it is added again. addView
        // throws if the view still has a parent.
        binding.layoutRules.removeAllViews()
        if (selectTabIndex == 0 && rulesView0 != null) {
            binding.layoutRules.addView(rulesView0)
        } else if (selectTabIndex == 1 && rulesView1 != null) {
            binding.layoutRules.addView(rulesView1)
        }
    }

    /**
     * Builds one month label with a 1x3dp tick drawn above it, right-aligned inside a full-width
     * cell.
     */
    private fun createScaleView(month: Int): View {
        val container = FrameLayout(this)
        val textView = TextView(container.context)
        textView.text = "${month}个月"
        textView.setTextColor(0xffffd5bc.toInt())
        textView.gravity = Gravity.CENTER_HORIZONTAL
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        textView.compoundDrawablePadding = 4.dp
        val dot = GradientDrawable()
        dot.setColor(0xff494c52.toInt())
        dot.setBounds(0, 0, 1.dp, 3.dp)
        textView.setCompoundDrawables(null, dot, null, null)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.RIGHT
        container.addView(textView, params)
        return container
    }

    private fun selectTab(index: Int) {
        // Selecting the tab that is already active does nothing.
        if (selectTabIndex == index) return
        selectTabIndex = index
        refreshProgress()
        refreshProgressTip()
        refreshTabView(binding.btnKing, index == 0)
        refreshTabView(binding.btnMonarch, index == 1)

        // The tip names the tier that belongs to the selected tab.
        binding.tvProgressTip.text =
            "每月累计贵族值达到${if (index == 0) "帝王" else "君主"}身份时，将立即刷新进度条"
        refreshRules()
    }

    /**
     * The selected tab gets bold white text and a rounded translucent background. The other tab
     * gets regular dimmed text and no background.
     */
    private fun refreshTabView(tv: TextView, selected: Boolean) {
        tv.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        tv.setTextColor(if (selected) Color.WHITE else 0x90ffffff.toInt())
        tv.background = if (selected) 16.dp.btnBg(0x15ffffff) else null
    }
}
