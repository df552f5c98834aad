/*
 * Extends the base chat screen with group features: a warning banner and an apply list above the
 * chat, @-mention input, and links to group detail, settings and member ranking. Group data comes
 * from three places: JSON cached in the Team contact's extension at bind time, the view model's
 * groupInfoAction, and GroupHelper update callbacks. Each of these goes through onGroupRefreshed,
 * which keeps rawGroup, entry.group, the cached contact and the header views in step. Mentions
 * start when "@" is typed at the end of the input, which records mentionStart and opens the
 * picker; the pick then replaces that "@".
 */
package com.quadabex.fellow.ui.msg

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.iyao.eastat.KeyCodeDeleteHelper
import com.iyao.eastat.NoCopySpanEditableFactory
import com.iyao.eastat.SpanFactory
import com.iyao.eastat.span.DirtySpan
import com.iyao.eastat.watcher.DirtySpanWatcher
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.NimGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.toGroup
import com.quadabex.fellow.model.toNimGroup
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.nim.updateGroupContact
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.ui.group.GroupHelper
import com.quadabex.fellow.ui.group.GroupSettingActivity
import com.quadabex.fellow.ui.group.SimpleGroupOpListener
import com.quadabex.fellow.ui.group.dialog.GroupMemberPickerDialog
import com.quadabex.fellow.ui.msg.view.ChatGroupApplyView
import com.quadabex.fellow.ui.msg.view.ChatGroupWarnView
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.sm.ui.group.rank.GroupMemberRankActivity
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class GroupChatActivity : BaseChatActivity() {
    /**
     * Last full group received; stays null until the cached contact JSON or a refresh supplies
     * one.
     */
    private var rawGroup: DataGroup? = null
    private lateinit var warnView: ChatGroupWarnView
    private lateinit var applyView: ChatGroupApplyView
    private var groupHelper: GroupHelper? = null
    /**
     * Built on first use, so it takes whatever group id is current then, or "" if there is no
     * group yet.
     */
    private val mentionDialog by lazy {
        val d = GroupMemberPickerDialog(group?.id ?: "")
        d.onPickUser = {
            onSelectMentionUser(it)
        }
        d
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        warnView = ChatGroupWarnView(this)
        findViewById<LinearLayout>(R.id.chatTopSlot).addView(warnView, ViewGroup.LayoutParams(matchParent, wrapContent))

        applyView = ChatGroupApplyView(this)
        findViewById<LinearLayout>(R.id.chatTopSlot).addView(applyView, ViewGroup.LayoutParams(matchParent, wrapContent))

        // The editable factory gives the input a watcher for DirtySpan tags, so inserted mention
        // spans are tracked inside the edited text.
        findViewById<EditText>(R.id.etContent).setEditableFactory(
            NoCopySpanEditableFactory(DirtySpanWatcher { tag -> tag is DirtySpan }))
        findViewById<EditText>(R.id.etContent).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                val editText = (v as EditText)
                val text = editText.text
                // Passes the text to the helper before the default delete runs; the listener
                // returns false so the EditText still handles the key itself.
                KeyCodeDeleteHelper.onDelDown(text as Spannable)
            }
            false
        }
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reacts only when the change ends at the last character, e.g. typing into "hi@"
                // gives length 3 and start 2; edits in the middle are ignored.
                if (start != (s?.length ?: 0) - 1) return
                if (s.toString().endsWith("@")) {
                    mentionStart = start
                    showMentionList()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        findViewById<ImageView>(R.id.btnGroupRank).onClick {
            val intent = Intent(this@GroupChatActivity, GroupMemberRankActivity::class.java)
            // Falls back to converting entry.group when no full group has arrived yet, which
            // throws if entry.group is also null.
            intent.putExtra("group", rawGroup ?: entry.group!!.toGroup())
            startActivityForResult(intent, 11)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, including a cancelled rank screen, does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // Request code 11 comes from the rank button in onCreate.
            11 -> {
                sendGift()
            }
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        groupHelper = GroupHelper(this, object : SimpleGroupOpListener() {
            override fun update(updateGroup: DataGroup) {
                super.update(updateGroup)
                updateGroup.let { g ->
                    if (g.id == rawGroup?.id) {
                        onGroupRefreshed(g)
                        reloadMuteStatus()
                    }
                }
            }
        })
        viewModel.groupInfoAction.data.observe(this) {
            if (it != null) {
                // Only this source passes hasApply, so only it refreshes the apply list.
                onGroupRefreshed(it, true)
            }
        }
        viewModel.chatAdapter.onUserLongClick = { user ->
            if (!user.isMine()) {
                quickInsertMentionUser(user)
            }
        }
        // Shows the group right away from the JSON cached under "raw_group" by
        // NimLib.updateGroupContact, before any network refresh.
        NimLib.getContact(contactId, SessionTypeEnum.Team)?.let {
            val str = it.extension?.get("raw_group") as? String
            str?.let {
                val g = GsonUtil.fromJson(str, DataGroup::class.java)
                onGroupRefreshed(g)
            }
        }
    }

    val group: NimGroup?
        get() {
            return entry.group
        }

    override fun showEntryDetail() {
        super.showEntryDetail()
        (rawGroup ?: (group ?: return).toGroup())?.let {
            // A group converted from entry.group always opens settings; detail opens only for a
            // fetched group that disallows chat.
            if (!it.canChat && rawGroup != null) {
                GroupDetailActivity.start(this, it)
            } else {
                GroupSettingActivity.start(this, it)
            }
        }
    }

    override fun onRefreshEntryInfo() {
        super.onRefreshEntryInfo()
        viewModel.groupInfoAction.start(group?.id ?: "")
    }

    /**
     * rawGroup and entry.rawGroup point to the same object, so clearing applies below also removes
     * them from the stored group.
     */
    private fun onGroupRefreshed(group: DataGroup, hasApply: Boolean = false) {
        rawGroup = group
        entry.group = group.toNimGroup()
        NimLib.updateGroupContact(group)
        warnView.alert = group.alert
        if (hasApply) {
            applyView.applies = ArrayList(group.applies ?: ArrayList())
            group.applies = null
        }
        findViewById<TextView>(R.id.tvTitle).text = group.name
        viewModel.chatAdapter.isGroupAdmin = group.is_creator || group.is_admin
        // The title-right button is visible only when the group's action is "chat".
        findViewById<TextView>(R.id.btnTitleRight).goneIf(group.action != "chat")
        entry.rawGroup = rawGroup
    }

    override fun onResume() {
        super.onResume()
        // Only admins and creators re-fetch on every resume, which keeps their apply list current.
        if (rawGroup?.is_admin == true || rawGroup?.is_creator == true) {
            viewModel.groupInfoAction.start(group?.id ?: "")
        }
    }

    override fun onInitialStart() {
        super.onInitialStart()
        group?.let { viewModel.groupInfoAction.start(it.id ?: "") }
    }


    private fun quickInsertMentionUser(user: User) {
        (findViewById<EditText>(R.id.etContent).text as SpannableStringBuilder).append(
            SpanFactory.newSpannable(
                "@${user.nickname} ", arg = user
            )
        )
        KeyboardUtil.showKeyboard(findViewById<EditText>(R.id.etContent))
        // Clears any pending "@" so a later pick from the dialog does not replace a character.
        mentionStart = -1
    }

    /**
     * Index of the typed "@" waiting for a pick, or -1 when none is pending.
     */
    private var mentionStart: Int = -1
    fun onSelectMentionUser(user: User) {
        // Replaces only the "@" itself, e.g. "hi@" with mentionStart 2 becomes "hi@Ann " holding a
        // span for the user.
        if (mentionStart >= 0) {
            (findViewById<EditText>(R.id.etContent).text as SpannableStringBuilder).replace(
                mentionStart,
                mentionStart + 1,
                SpanFactory.newSpannable(
                    "@${user.nickname} ",
                    arg = user
                )
            )
            KeyboardUtil.showKeyboard(findViewById<EditText>(R.id.etContent))
        }
        mentionStart = -1
    }

    private fun showMentionList() {
        mentionDialog.show(this)
    }


}
