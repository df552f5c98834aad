/*
 * Robolectric tests that share a post or a group end to end. Each test seeds accounts and data
 * through ApiService, opens the screen the share starts from and picks recipients in
 * ContentShareActivity. It then confirms the preview, switches to a recipient and reads their chat
 * for the card and the typed words. CacheManager.saveCacheUser sets which account the API calls
 * and screens act as, so every switch of user comes before the calls that depend on it. List rows
 * are found by their visible text, and each load that arrives later is waited for with awaitUntil.
 */
package com.quadabex.fellow.ui.circle

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.clickText
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.next
import com.quadabex.fellow.openLink
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.ui.feed.PostActionsDialog
import com.quadabex.fellow.ui.feed.PostListFragment
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.group.GroupDetailActivity
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.msg.ChatActivity
import com.quadabex.fellow.ui.msg.GroupChatActivity
import com.quadabex.fellow.marked
import com.quadabex.fellow.viewWithText
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContentShareTest {

    /**
     * Lists the direct children in index order; for a RecyclerView these are only the rows laid
     * out at that moment, not every item of the adapter.
     */
    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * The lambda stores the first child that has a view showing text below it into row, so the
     * match outlives the awaitUntil call; the !! relies on awaitUntil having seen that match.
     */
    private fun row(list: RecyclerView, text: String): View {
        var row: View? = null
        awaitUntil { list.children.firstOrNull { viewWithText(it, text) != null }?.also { row = it } != null }
        return row!!
    }

    @Test
    fun aPostSharedWithAFollowedAndAFoundUserReachesTheirChatAsACard() {
        // The value is discarded; the property is read only for what its getter sets up before the
        // first API call.
        TestServer.url
        val sharer = account("13800001721", "分享者")
        val friend = account("13800001722", "老友F")
        account("13800001723", "小鹿")
        // The sharer is cached first, so the follow and the post below are made as the sharer.
        CacheManager.saveCacheUser(sharer)
        ApiService.api.followUser(friend.id, mapOf("like" to true)).blockingFirst()
        val post = ApiService.api.createPost(hashMapOf("content" to "周末去看展", "attachment" to arrayListOf<Any>())).blockingFirst().data!!

        val app = RuntimeEnvironment.getApplication()
        MainActivity.start(app, TAB.Post)
        // MainActivity.start launches through the application, so the started intent is taken from
        // the application's shadow and built into a real activity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val tab = main.supportFragmentManager.findFragmentByTag(TAB.Post.value) as MainActivity.PostTabFragment
        var feed: RecyclerView? = null
        // The tab's current page and its view appear later, so the lookup is retried until the
        // RecyclerView exists.
        awaitUntil { feed = (tab.currentPage() as? PostListFragment)?.view?.findViewById(R.id.recyclerView); feed != null }
        var item: PostItemView? = null
        // The row is matched by post id rather than by text, so other posts in the feed cannot be
        // picked by mistake.
        awaitUntil { feed!!.children.filterIsInstance<PostItemView>().firstOrNull { it.post?.id == post.id }?.also { item = it } != null }
        item!!.findViewById<View>(R.id.btnMore).performClick()
        awaitUntil { main.supportFragmentManager.fragments.any { it is PostActionsDialog } }
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<PostActionsDialog>().single()
        (viewWithText(sheet.container, "分享给好友/群组")!!.parent as View).performClick()
        var intent: android.content.Intent? = null
        // ContentShareActivity is started from main by intent; that intent is captured here and
        // then built with Robolectric.
        awaitUntil { shadowOf(main).nextStartedActivity?.also { intent = it } != null }
        val share = Robolectric.buildActivity(ContentShareActivity::class.java, intent).setup().get()

        // One from the followed users, one found by name.
        val pager = share.findViewById<ViewPager>(R.id.viewPager)
        // Selecting page 1 first lets the pager create that fragment; the followed friend's row is
        // then taken from its list once its view exists.
        pager.currentItem = 1
        val followed = (pager.adapter as ContentShareActivity.CirclePagerAdapter).fragments[1]
        awaitUntil { followed.view != null }
        row(followed.requireView().findViewById(R.id.recyclerView), "老友F").performClick()
        // Typing the name fills recyclerSearchUser with matching users, separate from the pager's
        // lists.
        share.findViewById<EditText>(R.id.txtSearch).setText("小鹿")
        val found = row(share.findViewById(R.id.recyclerSearchUser), "小鹿")
        assertEquals(listOf("小鹿"), marked(viewWithText(found, "小鹿")!!))
        found.performClick()
        val done = share.findViewById<TextView>(R.id.btnDone)
        // One followed and one found recipient make the count 2 in the button text.
        assertEquals("完成(2)", done.text)
        done.performClick()

        // The preview shows the card; the words typed go with it.
        var preview: View? = null
        // The preview is found by its "发送给Ta们" label; the label's parent holds the card title, the
        // input and the send button.
        awaitUntil { viewWithText(share.window.decorView, "发送给Ta们")?.also { preview = it.parent as View } != null }
        // The card title is the sharer's nickname followed by "的动态": "分享者" gives "分享者的动态".
        assertEquals("分享者的动态", preview!!.findViewById<TextView>(R.id.linkTitle).text)
        preview!!.findViewById<EditText>(R.id.txtInputMessage).setText("推荐给你")
        preview!!.findViewById<View>(R.id.btnDone).performClick()
        awaitUntil { share.isFinishing }
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())

        // The friend's chat with the sharer shows the card, then the words.
        NIMClient.getService(AuthService::class.java).logout()
        CacheManager.saveCacheUser(friend)
        // A plain Activity serves only to launch the chat; the intent BaseChatActivity.start fires
        // from it is built into ChatActivity.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        BaseChatActivity.start(from, sharer)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val messages = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // The card is found by its title and its description must be the post's content; the typed
        // words are a separate row.
        val card = row(messages, "分享者的动态")
        assertEquals("周末去看展", card.findViewById<TextView>(R.id.linkDesc).text)
        row(messages, "推荐给你")
    }

    @Test
    fun aContactIsPickedOnTheShareScreenAfterItIsRecreated() {
        TestServer.url
        val sharer = account("13800001726", "分享者B")
        val friend = account("13800001727", "老友G")
        CacheManager.saveCacheUser(sharer)
        ApiService.api.followUser(friend.id, mapOf("like" to true)).blockingFirst()
        val post = ApiService.api.createPost(hashMapOf("content" to "雨天读书", "attachment" to arrayListOf<Any>())).blockingFirst().data!!
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        ContentShareActivity.start(from, post)
        // turned, as a rotation does: the pager shows the fragments the screen restored
        val share = Robolectric.buildActivity(ContentShareActivity::class.java, shadowOf(from).nextStartedActivity).setup().recreate().get()
        share.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        var list: RecyclerView? = null
        awaitUntil {
            // Every fragment's RecyclerView is searched for the friend's row, instead of taking an
            // adapter fragment by index as the first test does.
            list = share.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.recyclerView) }
                .firstOrNull { l -> l.children.any { viewWithText(it, "老友G") != null } }
            list != null
        }
        row(list!!, "老友G").performClick()
        assertEquals("完成(1)", share.findViewById<TextView>(R.id.btnDone).text)
    }

    @Test
    fun aGroupSharedFromItsPageReachesTheGroupsChatAsACard() {
        TestServer.url
        val owner = account("13800001724", "群主")
        val guest = account("13800001725", "群友")
        // The owner is credited on the stub server before createGroup is called as the owner.
        StubServer.credit(owner.id, "diamond", 100)
        CacheManager.saveCacheUser(owner)
        val group = ApiService.api.createGroup(mapOf("avatar" to "data:image/jpeg;base64,AAAA", "name" to "看展小组",
            "bio" to "周末一起去看展览的朋友们的小组")).blockingFirst().data!!
        // The guest applies and the owner then approves all pending applications, so the guest is
        // a member when the group chat is opened at the end.
        CacheManager.saveCacheUser(guest)
        ApiService.api.applyGroup(group.id).blockingFirst()
        CacheManager.saveCacheUser(owner)
        ApiService.api.processApplyAll().blockingFirst()

        // The group's page → 分享群组 → 好友/群组 → the group tab → the group itself.
        val detail = openLink(enterAs(owner), "taowo://group/${group.id}/", GroupDetailActivity::class.java)
        awaitUntil { viewWithText(detail.window.decorView, "分享群组")?.isShown == true }
        clickText(detail.window.decorView, "分享群组")
        var item: View? = null
        // The share menu is a dialog; its "好友/群组" item is clicked through the label's parent.
        awaitUntil { viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "好友/群组")?.also { item = it.parent as View } != null }
        item!!.performClick()
        val share = next(detail, ContentShareActivity::class.java)
        val pager = share.findViewById<ViewPager>(R.id.viewPager)
        // Page 2 holds the groups; selecting it first lets its fragment be created before its view
        // is awaited.
        pager.currentItem = 2
        val groups = (pager.adapter as ContentShareActivity.CirclePagerAdapter).fragments[2]
        awaitUntil { groups.view != null }
        row(groups.requireView().findViewById(R.id.recyclerView), "看展小组").performClick()
        var preview: View? = null
        // For a group the preview's label is "发送到群组" and the card title is the group's name.
        awaitUntil { viewWithText(share.window.decorView, "发送到群组")?.also { preview = it.parent as View } != null }
        assertEquals("看展小组", preview!!.findViewById<TextView>(R.id.linkTitle).text)
        preview!!.findViewById<EditText>(R.id.txtInputMessage).setText("一起来看")
        preview!!.findViewById<View>(R.id.btnDone).performClick()
        awaitUntil { share.isFinishing }

        // 分享到动态: the new post's editor shows the group's card.
        clickText(detail.window.decorView, "分享群组")
        awaitUntil { viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "分享到动态")?.also { item = it.parent as View } != null }
        item!!.performClick()
        val editor = next(detail, CreatePostActivity::class.java)
        awaitUntil { editor.findViewById<TextView>(R.id.txtLinkTitle).text == "看展小组" }

        // Another member's group chat shows the card, then the words.
        val main = enterAs(guest)
        // The chat is started for the group object fetched fresh from groupInfo, as the guest.
        BaseChatActivity.start(main, ApiService.api.groupInfo(group.id).blockingFirst().data!!)
        val messages = next(main, GroupChatActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // In a group card the description is the group's bio.
        assertEquals("周末一起去看展览的朋友们的小组", row(messages, "看展小组").findViewById<TextView>(R.id.linkDesc).text)
        row(messages, "一起来看")
    }
}
