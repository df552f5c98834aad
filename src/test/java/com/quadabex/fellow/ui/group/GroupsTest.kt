/*
 * Runs group features end to end under Robolectric, driving the real screens against the stub
 * server. Each test creates users with account and gets screens entered as one user or another
 * through enterAs. Setup is done by direct ApiService calls, while the behaviour under test comes
 * from clicks, dialog choices and awaitUntil polling on screen state. The helpers group, join,
 * info and diamonds call the API as whichever user CacheManager holds at that moment, so the order
 * of saveCacheUser calls decides who acts. Results are checked on screen and also by reading
 * server state back through the API.
 */
package com.quadabex.fellow.ui.group

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.netease.nimlib.sdk.LocalIm
import com.netease.nimlib.sdk.LocalTeams
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.chatWith
import com.quadabex.fellow.clickText
import com.quadabex.fellow.clickInDialog
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.openLink
import com.quadabex.fellow.marked
import com.quadabex.fellow.row
import com.quadabex.fellow.say
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.group.dialog.GroupMemberPickerDialog
import com.quadabex.fellow.ui.msg.GroupChatActivity
import com.quadabex.fellow.viewWithText
import com.quadabex.fellow.views
import com.quadabex.sm.ui.group.rank.GroupMemberRankActivity
import com.quadabex.sm.ui.group.rank.GroupMemberRankFragment
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Set anew in setUp for each test; owner creates most of the groups and approves applications.
     */
    private lateinit var owner: User
    private lateinit var guest: User
    /**
     * Used as the bio of every group made through the helper, and typed into the create screen in
     * the first test.
     */
    private val bio = "一起读书分享心得的小组欢迎加入"

    @Before
    fun setUp() {
        TestServer.url
        // Clears LocalIm before each test so that state from an earlier test does not carry over.
        LocalIm.reset()
        owner = account("13900001821", "Owner")
        guest = account("13900001822", "Guest")
    }

    /** A group of [by], made with the diamonds it costs (the app's user being [by] meanwhile). */
    private fun group(by: User, name: String): DataGroup {
        // Creation costs diamonds, so 100 are credited first; the first test shows a balance of
        // 100 dropping to 0 on creation.
        StubServer.credit(by.id, "diamond", 100)
        // Every call from here on acts as by, and by is still the cached user when the helper
        // returns.
        CacheManager.saveCacheUser(by)
        // The avatar is sent as an inline data URI, so no picture has to be chosen.
        return ApiService.api.createGroup(mapOf("avatar" to "data:image/jpeg;base64,AAAA", "name" to name, "bio" to bio))
            .blockingFirst().data!!
    }

    /** [user] applies to [group] and its owner approves, through the endpoints the screens call. */
    private fun join(group: DataGroup, user: User) {
        // The application is sent as user. Then the cached user switches to owner, who lists group
        // notifications and approves it, and owner stays the cached user afterwards.
        CacheManager.saveCacheUser(user)
        ApiService.api.applyGroup(group.id).blockingFirst()
        CacheManager.saveCacheUser(owner)
        // first throws if no application from user is listed, which fails the test.
        val apply = ApiService.api.groupNotifications(null).blockingFirst().data!!.list.first { it.user.id == user.id }
        ApiService.api.processApply(mapOf("apply_id" to apply.id, "approve" to true)).blockingFirst()
    }

    /**
     * Reads the group as the current cached user, so fields such as action, is_creator and
     * settings depend on who that is.
     */
    private fun info(group: DataGroup) = ApiService.api.groupInfo(group.id).blockingFirst().data!!

    /**
     * Diamond balance of the current cached user.
     */
    private fun diamonds() = ApiService.api.wallet().blockingFirst().data!!.diamond

    /**
     * Returns the view's text as a String, so it compares equal to string literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun creatingAGroupPaysDiamondsAndAGroupWhoseNameIsTakenCanBeCancelled() {
        // The credit comes after enterAs and gives the owner the 100 diamonds that the create
        // screen spends.
        val main = enterAs(owner)
        StubServer.credit(owner.id, "diamond", 100)
        val groups = openLink(main, "taowo://my_groups", GroupsActivity::class.java)
        clickText(groups.window.decorView, "创建")
        val create = next(groups, GroupCreateActivity::class.java)
        create.findViewById<EditText>(R.id.etName).setText("读书会")
        create.findViewById<EditText>(R.id.etBio).setText(bio)
        create.findViewById<View>(R.id.btnCreate).performClick()
        // A first press without an avatar is refused with a toast, and nothing is created.
        assertEquals("请选择群头像", ShadowToast.getTextOfLatestToast())

        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "avatar.png")
        // Writes a real 4x4 PNG into the cache directory to serve as the chosen avatar.
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Storage permission is granted before the avatar tap, ahead of the picker result
        // delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        create.findViewById<View>(R.id.imgAvatar).performClick()
        // Calls the selector's result listener directly, with the PNG as the crop path, as a
        // finished pick would.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { cutPath = picture.path }))
        create.findViewById<View>(R.id.btnCreate).performClick()
        val detail = next(create, GroupDetailActivity::class.java)
        // Polls until the detail screen's bottom label reaches its loaded value.
        awaitUntil { detail.text(R.id.tvBottom) == "发送消息" }
        assertEquals("读书会", detail.text(R.id.tvName))
        // All 100 credited diamonds were spent: 100 before creation, 0 after.
        assertEquals(0, diamonds())

        // Another group of the same name is refused by the review; cancelling it refunds it.
        val again = group(owner, "读书会")
        GroupDetailActivity.start(main, again)
        val refused = next(main, GroupDetailActivity::class.java)
        // A refused group's bottom button turns into the cancel action, and its status explains
        // the refusal.
        awaitUntil { refused.text(R.id.tvBottom) == "取消创建" }
        assertEquals("群名称已被使用，请修改后重新提交", refused.text(R.id.tvStatus))
        refused.findViewById<View>(R.id.btnBottom).performClick()
        clickInDialog("确定")
        // Confirming the cancel closes the refused group's screen.
        awaitUntil { refused.isFinishing }
        assertEquals(100, diamonds())
    }

    @Test
    fun myGroupsDiscoverSearchAndAUsersGroupsListIt() {
        // A fresh account, so the group made next is the only one it has joined.
        val host = account("13900001824", "Host")
        val made = group(host, "影迷")
        val groups = openLink(enterAs(host), "taowo://my_groups", GroupsActivity::class.java)
        val joined = groups.findViewById<RecyclerView>(R.id.recyclerView).adapter as GroupsActivity.JoinGroupAdapter
        // The joined list must hold exactly the one group made.
        awaitUntil { joined.dataList.map { it.id } == listOf(made.id) }
        // The resumed GroupsFragment is the tab on screen, and the new group must appear somewhere
        // in its list.
        val hot = groups.supportFragmentManager.fragments.filterIsInstance<GroupsFragment>().first { it.isResumed }
        awaitUntil { hot.viewModel.adapter.dataList.any { it.id == made.id } }
        groups.findViewById<View>(R.id.myGroupLayout).performClick()
        val mine = next(groups, UserGroupsActivity::class.java)
        // The title counts the user's groups, here 1.
        awaitUntil { mine.text(R.id.tvTitle) == "我的1个群组" }

        // As guest, who has not joined, a search by the numeric group_id returns the group with
        // the action join.
        val other = openLink(enterAs(guest), "taowo://my_groups", GroupsActivity::class.java)
        clickText(other.window.decorView, "搜索")
        val search = next(other, GroupSearchActivity::class.java)
        val bar = search.findViewById<EditText>(R.id.searchBar)
        bar.setText(made.group_id.toString())
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = search.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseGroupAdapter
        awaitUntil { found.dataList.isNotEmpty() }
        assertEquals(listOf("join"), found.dataList.map { it.action })
        // by name, which its row marks
        bar.setText("影迷")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Polls for a single result that carries highlights; the name row must then mark exactly
        // the searched word.
        awaitUntil { found.dataList.singleOrNull()?.highlights != null }
        assertEquals(listOf("影迷"), marked(row(search.findViewById(R.id.recyclerView), 0).findViewById(R.id.tvName)))
    }

    @Test
    fun anApplicationApprovedByTheOwnerMakesAMemberWhoMentionsOthersInTheGroupChat() {
        val made = group(owner, "登山队")
        // Opened by deep link as guest, who is offered the join button.
        val detail = openLink(enterAs(guest), "taowo://group/${made.id}/", GroupDetailActivity::class.java)
        awaitUntil { detail.text(R.id.tvBottom) == "加入该群" }
        detail.findViewById<View>(R.id.btnBottom).performClick()
        // The label changes once the application has been sent.
        awaitUntil { detail.text(R.id.tvBottom) == "已申请" }

        val applies = openLink(enterAs(owner), "taowo://group_applies", GroupNotificationsActivity::class.java)
        awaitUntil { applies.viewModel.adapter.dataList.isNotEmpty() }
        // btn1 on the first application row approves it, after which that entry's status must
        // become 1.
        row(applies.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.btn1).performClick()
        awaitUntil { applies.viewModel.adapter.dataList[0].status == 1 }
        // The API's member list holds guest alone; the owner is not among members.
        assertEquals(listOf(guest.id), ApiService.api.groupMembers(made.id).blockingFirst().data!!.members.map { it.id })

        val chat = groupChat(enterAs(guest), made)
        // Typing @ brings up the member picker, whose list must hold one entry, and picking that
        // entry inserts the mention.
        chat.findViewById<EditText>(R.id.etContent).append("@")
        val picker = pickerList(chat)
        awaitUntil { picker.adapter!!.itemCount == 1 }
        row(picker, 0).performClick()
        chat.say("出发吗")
        // The sent message carries the picked member's im_id under the at key of its remote
        // extension, and its text begins with @Owner.
        assertEquals(listOf(owner.im_id), chat.viewModel.chatAdapter.dataList.first { it.content == "@Owner 出发吗" }.remoteExtension["at"])

        enterAs(owner)
        // Polls until the group's conversation, found by the team id tid, has been loaded.
        awaitUntil { NimLib.conversations.value.orEmpty().any { it.contactId == made.tid } }
        // the mention, sent while the owner was away, is marked once the owner is back
        assertEquals("<font color='#F74C31'>[有人@你]</font>Guest: @Owner 出发吗", NimLib.conversations.value!!.first { it.contactId == made.tid }.content)
    }

    /**
     * Opens the group chat from the given screen, using the group info read as the current cached
     * user.
     */
    private fun groupChat(from: Activity, made: DataGroup): GroupChatActivity {
        BaseChatActivity.start(from, info(made))
        return next(from, GroupChatActivity::class.java)
    }

    /** The member list of the picker shown over [screen]. */
    private fun pickerList(screen: Activity): RecyclerView =
        views(screen.window.decorView, RecyclerView::class.java).first { it.adapter is GroupMemberPickerDialog.MemberAdapter }

    @Test
    fun anInvitationAcceptedInTheChatJoinsWhereTheGroupLetsInviteesIn() {
        val made = group(owner, "合唱团")
        val main = enterAs(owner)
        // Management is opened with fresh info so that the join rule can be changed.
        GroupManagementActivity.start(main, info(made))
        val manage = next(main, GroupManagementActivity::class.java)
        manage.findViewById<View>(R.id.btnJoinRule).performClick()
        // Chooses the rule that lets invitees in without review, and waits until the screen shows
        // it.
        clickInDialog("邀请无需审核直接加群")
        awaitUntil { manage.text(R.id.tvJoinRule) == "邀请无需审核直接加群" }
        // What the invite screen (ContentShareActivity) sends for the friends picked.
        ApiService.api.groupInvite(made.id, mapOf("user_ids" to listOf(guest.id))).blockingFirst()

        // As guest, the invitation must be the one message in the private chat with owner.
        val chat = chatWith(enterAs(guest), owner)
        awaitUntil { chat.viewModel.chatAdapter.dataList.size == 1 }
        // Accepting the invitation leads to the group detail, already as a member, with a toast.
        row(chat.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.btnAccept).performClick()
        val detail = next(chat, GroupDetailActivity::class.java)
        awaitUntil { detail.text(R.id.tvBottom) == "发送消息" }
        assertEquals("已加入群组", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMembersOwnSettingsAreKeptAndLeavingEndsMembership() {
        val made = group(owner, "跑团")
        join(made, guest)
        val chat = groupChat(enterAs(guest), made)
        // Waits for the group info before opening the settings from the title button.
        awaitUntil { chat.viewModel.groupInfoAction.data.value != null }
        chat.findViewById<View>(R.id.btnTitleRight).performClick()
        val settings = next(chat, GroupSettingActivity::class.java)
        awaitUntil { settings.findViewById<View>(R.id.contentView).visibility == View.VISIBLE }
        // Turning stick on must show up in the server's per-member settings for this group.
        settings.findViewById<SwitchCompat>(R.id.switchStick).performClick()
        awaitUntil { info(made).settings!!.stick == true }

        (viewWithText(settings.window.decorView, "群昵称")!!.parent as View).performClick()
        // Saving the nickname must close this screen; the server copy is checked further down.
        val nick = next(settings, GroupEditNicknameActivity::class.java)
        nick.findViewById<EditText>(R.id.etNickname).setText("小跑")
        nick.findViewById<View>(R.id.btnTitleRight).performClick()
        awaitUntil { nick.isFinishing }
        (viewWithText(settings.window.decorView, "消息提醒")!!.parent as View).performClick()
        val noti = next(settings, GroupNotiSettingActivity::class.java)
        (viewWithText(noti.window.decorView, "免打扰")!!.parent as View).performClick()
        // Waits for imgClose to appear after the do-not-disturb row is tapped.
        awaitUntil { noti.findViewById<View>(R.id.imgClose).visibility == View.VISIBLE }
        assertEquals("小跑", info(made).settings!!.nickname)
        // globalInfo's tops and mutes must each hold just this group's tid, after the stick and
        // do-not-disturb changes.
        val kept = ApiService.api.globalInfo(0.0).blockingFirst().data!!
        assertEquals(listOf(made.tid), kept.tops)
        assertEquals(listOf(made.tid), kept.mutes)

        clickText(settings.window.decorView, "退出群组")
        clickInDialog("确定")
        awaitUntil { settings.isFinishing }
        // After leaving, the group reads for guest as one to join again.
        assertEquals("join", info(made).action)
    }

    @Test
    fun theOwnerRemovesPromotesMutesAndHandsOverTheGroup() {
        val made = group(owner, "书法社")
        val third = account("13900001823", "Third")
        join(made, guest)
        join(made, third)
        val main = enterAs(owner)
        GroupMembersManagementActivity.start(main, info(made))
        val members = next(main, GroupMembersManagementActivity::class.java)
        val list = members.findViewById<RecyclerView>(R.id.recyclerView).adapter as GroupMembersManagementActivity.GroupUserAdapter
        // Owner plus guest and third make 3 rows.
        awaitUntil { list.dataList.size == 3 }
        // Runs one member action: open the member's menu, pick the action, then confirm it.
        fun manage(user: User, action: String) {
            members.manage(list.dataList.first { it.id == user.id })
            clickInDialog(action)
            clickInDialog("确定")
        }
        manage(third, "移除")
        // Removing third leaves 2 rows.
        awaitUntil { list.dataList.size == 2 }
        manage(guest, "设为管理员")
        awaitUntil { ApiService.api.groupMembers(made.id).blockingFirst().data!!.admins.map { it.id } == listOf(guest.id) }
        manage(guest, "禁言")
        // The mute toast names the member and a length of 10 minutes.
        awaitUntil { ShadowToast.getTextOfLatestToast() == "Guest已被禁言10分钟" }
        manage(guest, "转让群组")
        // The handover makes guest the group's creator_id.
        awaitUntil { info(made).creator_id == guest.id }

        // The same changes hold on the team side: a send from guest is refused with CODE_MUTED,
        // and the team lists owner then guest.
        assertEquals(LocalTeams.CODE_MUTED, LocalTeams.sendCode(made.tid!!, guest.im_id!!))
        assertEquals(listOf(owner.im_id, guest.im_id), LocalTeams.members(made.tid!!))
        assertFalse(info(made).is_creator)
    }

    @Test
    fun theOwnerEditsTheGroupsProfile() {
        val made = group(owner, "茶友")
        val main = enterAs(owner)
        GroupDetailActivity.start(main, made)
        val detail = next(main, GroupDetailActivity::class.java)
        // Waits for the edit button to show before tapping it.
        awaitUntil { detail.findViewById<View>(R.id.btnEdit).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.btnEdit).performClick()
        val edit = next(detail, GroupEditActivity::class.java)
        edit.findViewById<EditText>(R.id.etName).setText("")
        edit.findViewById<View>(R.id.btnSave).performClick()
        // An empty name is refused with the 10-character limit toast, and the screen stays open.
        assertEquals("请输入10个字以内的群名称", ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.etName).setText("茶友会")
        edit.findViewById<View>(R.id.btnSave).performClick()
        awaitUntil { edit.isFinishing }
        assertEquals("茶友会", info(made).name)
        // Saving only a new name must leave the photos unchanged.
        assertEquals(made.photos, info(made).photos)
    }

    @Test
    fun aGiftInTheGroupChatCountsInTheMemberRanks() {
        val made = group(owner, "歌友")
        join(made, guest)
        // Guest gets 10 diamonds to pay for the gift.
        StubServer.credit(guest.id, "diamond", 10)
        val chat = groupChat(enterAs(guest), made)
        chat.findViewById<View>(R.id.btnSendGift).performClick()
        // The recipient is chosen through the same member picker, and its only row is picked.
        chat.findViewById<View>(R.id.viewChooseUser).performClick()
        val picker = pickerList(chat)
        awaitUntil { picker.adapter!!.itemCount == 1 }
        row(picker, 0).performClick()
        // Finds the GiftsView with id viewGifts and waits until a gift is selected in it.
        val gifts = views(chat.window.decorView, com.quadabex.fellow.ui.live.views.GiftsView::class.java).first { it.id == R.id.viewGifts }
        awaitUntil { gifts.selectedGift != null }
        // Sends from comboView's button; the chat must then hold a message with a gift extension.
        chat.findViewById<View>(R.id.comboView).findViewById<View>(R.id.btnSend).performClick()
        awaitUntil { chat.viewModel.chatAdapter.dataList.any { it.remoteExtension?.get("gift") != null } }

        chat.findViewById<View>(R.id.btnGroupRank).performClick()
        val ranks = next(chat, GroupMemberRankActivity::class.java)
        // The resumed rank fragment is the tab on screen.
        val consume = ranks.supportFragmentManager.fragments.filterIsInstance<GroupMemberRankFragment>().first { it.isResumed }
        awaitUntil { consume.adapter.dataList.isNotEmpty() }
        // Guest must be the only ranked member, with 1 coin from the gift.
        assertEquals(listOf(guest.id to 1), consume.adapter.dataList.map { it.user.id to it.coins })
        awaitUntil { ranks.text(R.id.tvSelfRank) == "1" }
        // Acting as owner, the group's unread gifts must list the one gift that was sent.
        CacheManager.saveCacheUser(owner)
        assertEquals(listOf("棒棒糖"), ApiService.api.groupUnreadGifts(made.id).blockingFirst().data!!.list.map { it.name })
    }
}
