/*
 * Shows a rules page whose title and body depend on a type string carried by the launching intent.
 * start puts that string under EXTRA_TYPE. onCreate reads it, picks a title and then calls
 * loadRules, which requests the rule lines for the same type from ApiService. Each returned line
 * becomes a TextView appended to ruleContainer. The type must be assigned before loadRules runs,
 * because the request reads it.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wealth_rules.*
import org.jetbrains.anko.setTextColorResource

class NobleRuleActivity : BaseActivity<NoViewModel>() {

    /**
     * Assigned once in onCreate before any other method reads it; the request and the title both
     * depend on it.
     */
    private lateinit var type: String

    companion object {
        private const val EXTRA_TYPE = "extra_type"

        const val TYPE_MYSTERY = "mystery"
        const val TYPE_LIVE_MOUNT = "live_mount"
        const val TYPE_ACTIVE_GIFT = "active_gift"
        const val TYPE_GIFT_WALL_RANK = "gift_wall_rank"

        fun start(context: Context, type: String) {
            context.startActivity(Intent(context, NobleRuleActivity::class.java).apply {
                putExtra(EXTRA_TYPE, type)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_rules)
        // A missing extra becomes an empty string, which matches no branch below, so the title is
        // blank and the request is still sent with an empty type.
        type = intent.getStringExtra(EXTRA_TYPE) ?: ""
        tvTitle.text = when(type) {
            TYPE_MYSTERY -> "直播神秘人身份说明"
            TYPE_LIVE_MOUNT -> "身份展示管理"
            TYPE_ACTIVE_GIFT -> "规则说明"
            TYPE_GIFT_WALL_RANK -> "规则"
            else -> ""
        }

        // Must come after type is assigned, since the request reads it.
        loadRules()
    }

    /**
     * Appends one view per string in list order and never clears ruleContainer, so a second call
     * would add the rows again below the first set.
     */
    private fun reload(contents: List<String>) {
        for (content in contents) {
            val tv = TextView(this)
            if (content.startsWith(" ")) { // 以空格开头的行作为标题
                // trimStart drops every leading space, so "  Levels" is shown as "Levels", bold at
                // 16sp with a dot icon and 13dp left padding.
                tv.text = content.trimStart()
                tv.textSize = 16f
                tv.typeface = Typeface.DEFAULT_BOLD
                tv.setTextColorResource(R.color.mainText)
                tv.setPadding(13.dp, 12.dp, 0, 0)
                tv.drawable(R.mipmap.icon_dot_dark)
                tv.compoundDrawablePadding = 5.dp
            } else {
                tv.text = content
                tv.textSize = 14f
                tv.setTextColorResource(R.color.mainText)
                tv.alpha = 0.5f
                tv.setLineSpacing(0f, 1.2f)
                // The 26dp left inset places body text to the right of the 13dp heading inset, so
                // it sits under its heading.
                tv.setPadding(26.dp, 12.dp, 20.dp, 10.dp)
            }

            ruleContainer.addView(tv)
        }
    }

    private fun loadRules() {
        val source = ApiService.api.wealthRules(type)
            .compose(RxSchedulers.ioMapMain())
            .showHUD(this)
            .toastError()
            .subscribe({
                reload(it.list)
            }, {

            })
        // Kept in BaseActivity's compositeDisposable so the request subscription is tracked with
        // the activity's other subscriptions.
        compositeDisposable.add(source)
    }
}
