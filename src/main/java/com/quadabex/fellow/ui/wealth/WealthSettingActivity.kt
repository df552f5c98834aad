/*
 * Shows and edits the user's live-room privacy settings. Each switch click sends a one-key map to
 * CacheManager.updateWealthSettings, and its callbacks call reloadSetting. reloadSetting repaints
 * every switch and the mystery list from CacheManager.getWealthSetting, so the stored settings,
 * not the tapped switch, decide what the screen shows. Mystery changes first pass through
 * alertUpdateMystery, which can ask the user to confirm leaving the current room.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.setClickableSpan
import com.quadabex.fellow.ext.setSpan
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataMystery
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.taowo.R

class WealthSettingActivity : BaseActivity<NoViewModel>() {
    /**
     * Created on first use; reloadSetting refills its data on every repaint.
     */
    val adapter by lazy { MysteryAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealth_setting)
        findViewById<TextView>(R.id.tvTitle).text = "直播设置"
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        //处理神秘人说明的高亮
        findViewById<TextView>(R.id.tv_remark).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_remark).apply {
            val spanText = SpannableString(findViewById<TextView>(R.id.tv_remark).text)
            // Colours only the given phrase inside the layout's remark text; the click span on the
            // same phrase opens the rule page with the "mystery" key.
            spanText.setSpan("神秘人全部说明>", ForegroundColorSpan(Color.parseColor("#2395FE")))
            spanText.setClickableSpan("神秘人全部说明>") {
                NobleRuleActivity.start(this@WealthSettingActivity, "mystery")
            }
            text = spanText
        }

        //免打扰
        findViewById<TextView>(R.id.tv_disturb).setOnClickListener {
            startActivity(Intent(this@WealthSettingActivity,WealthDisturbSettingActivity::class.java))
        }

        findViewById<SwitchCompat>(R.id.switch_hide_live_level).setOnClickListener {
            // isChecked is read inside the click listener, so it already holds the new, toggled
            // state.
            val map = mapOf("hide_host_level" to findViewById<SwitchCompat>(R.id.switch_hide_live_level).isChecked)
            CacheManager.updateWealthSettings(this, map) { reloadSetting() }
        }
        findViewById<SwitchCompat>(R.id.switch_hide_lord_level).setOnClickListener {
            val map = mapOf("hide_lord_level" to findViewById<SwitchCompat>(R.id.switch_hide_lord_level).isChecked)
            CacheManager.updateWealthSettings(this, map) { reloadSetting() }
        }
        //进房提醒
        findViewById<SwitchCompat>(R.id.switch_live_notice).setOnClickListener {
            val map = mapOf("hide_room_join" to !findViewById<SwitchCompat>(R.id.switch_live_notice).isChecked)
            CacheManager.updateWealthSettings(this, map) { reloadSetting() }
        }
        findViewById<SwitchCompat>(R.id.switch_mystery).setOnClickListener {
            alertUpdateMystery {
                updateMystery()
            }
        }
        // Paints the cached values at once, then paints again when the refresh callback runs.
        reloadSetting()
        CacheManager.refreshWealthSettings { reloadSetting() }
    }

    private fun alertUpdateMystery(onUpdate: () -> Unit) {
        // Confirms only when the user is in a room they are not hosting; otherwise the update runs
        // directly. Cancel reloads because the click has already flipped the switch, and the
        // dialog cannot be dismissed, so one of the two buttons always runs.
        if (LiveCenter.currentRoom != null && !LiveCenter.isMeLiving()) {
            AlertDialog.Builder(this).setTitle("提示").setMessage("更改神秘人设置后，将退出当前直播间，是否继续")
                .setPositiveButton("继续") { _, _ -> onUpdate() }.setNegativeButton("取消") { _, _ -> reloadSetting() }
                .setCancelable(false).show()
        } else {
            onUpdate()
        }
    }

    internal fun updateMystery() {
        val map = mapOf("mystery_enabled" to findViewById<SwitchCompat>(R.id.switch_mystery).isChecked)
        // Both callbacks reload, so either way the switch returns to the stored value; LiveCenter
        // is notified only in the first callback.
        CacheManager.updateWealthSettings(this, map, {
            reloadSetting()
            LiveCenter.onMysteryChanged()
        }) {
            reloadSetting()
        }
    }

    internal fun reloadSetting() {
        val settings = CacheManager.getWealthSetting()
        findViewById<SwitchCompat>(R.id.switch_live_notice).isChecked = !settings.hide_room_join
        findViewById<SwitchCompat>(R.id.switch_hide_live_level).isChecked = settings.hide_host_level
        findViewById<SwitchCompat>(R.id.switch_hide_lord_level).isChecked = settings.hide_lord_level

        findViewById<SwitchCompat>(R.id.switch_mystery).isChecked = settings.mystery_enabled
        // The mystery list is hidden whenever mystery mode is off.
        findViewById<LinearLayout>(R.id.llMysteryContainer).goneIf(!settings.mystery_enabled)
        adapter.data.clear()
        // A null list is treated as empty, so stale rows are still cleared.
        adapter.data.addAll(settings.mystery_list ?: ArrayList())
        adapter.notifyDataSetChanged()
    }

    /**
     * Inner class so rows can reach alertUpdateMystery and reloadSetting on the activity.
     */
    inner class MysteryAdapter : BaseQuickAdapter<DataMystery, BaseViewHolder>(R.layout.item_choose_mystery) {
        override fun convert(holder: BaseViewHolder, item: DataMystery) {
            holder.itemView.apply {
                findViewById<TextView>(R.id.tv_nickname).text = item.nickname
                findViewById<TextView>(R.id.tv_wealth).text = "财富值：${item.wealth}"
                findViewById<SwitchCompat>(R.id.switch_use).isChecked = item.use
                findViewById<SwitchCompat>(R.id.switch_use).setOnClickListener {
                    alertUpdateMystery {
                        // Checking a row selects it (e.g. {"mystery_id" to item.id}). Unchecking
                        // sends {"mystery_enabled" to false}, which turns mystery mode off instead
                        // of only deselecting the row.
                        val map = mapOf(if (findViewById<SwitchCompat>(R.id.switch_use).isChecked) "mystery_id" to item.id else "mystery_enabled" to false)
                        CacheManager.updateWealthSettings(this@WealthSettingActivity, map, {
                            reloadSetting()
                            // The room is notified whatever the returned settings say, as the main
                            // mystery switch does.
                            LiveCenter.onMysteryChanged()
                        }) {
                            reloadSetting()
                        }
                    }
                }
            }
        }
    }

}
