/*
 * Exercises the circle screens end to end against StubServer. It covers the Post tab's circle
 * home, creating and editing, joining, management by the creator and an admin, join review,
 * leaving, search, and a user's circle list. setUp creates three accounts, and owner makes circles
 * through circle(). call caches a user and then runs one request, so the last cached user decides
 * who later requests and screens act as. openCircle, circleHome and openSettings reach screens the
 * way the app does: through a circle link, MainActivity.start, and the detail page's member
 * button. row waits, and scrolls if needed, because lists fill from the server later.
 */
package com.quadabex.fellow.ui.circle

import com.quadabex.fellow.account
import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.answerDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.inTurn
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User
import com.quadabex.fellow.next
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.circle.view.CircleItemView
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.fellow.viewWithText
import com.quadabex.fellow.views
import com.quadabex.taowo.R
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.sankuai.waimai.router.Router
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CircleScreensTest {
    private lateinit var owner: User
    private lateinit var member: User
    private lateinit var other: User
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The user stays cached after the call returns. A response without data fails at the !! here.
     */
    private fun <T> call(user: User, request: () -> Observable<ResBody<T>>): T {
        CacheManager.saveCacheUser(user)
        return request().blockingFirst().data!!
    }

    @Before
    fun setUp() {
        TestServer.url
        // These nicknames are what row and roles look members up by.
        owner = account("13800001711", "圈主A")
        member = account("13800001712", "成员B")
        other = account("13800001713", "成员C")
    }

    private fun circle(name: String) = call(owner) {
        ApiService.api.createCircle(mapOf("name" to name, "bio" to "欢迎大家一起来交流心得"))
    }

    /**
     * Only the attached children. A RecyclerView holds just its laid-out rows, which is why row
     * scrolls.
     */
    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /** The circle's page as [user] opens it from a circle link. */
    private fun openCircle(user: User, circle: Circle): CircleDetailActivity {
        CacheManager.saveCacheUser(user)
        // A bare activity to start the link from, built after the user is cached.
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return inTurn {
            Router.startUri(screen, "taowo://circle/${circle.id}/")
            next(screen, CircleDetailActivity::class.java)
        }
    }

    /** The Post tab's circle home, as [user] opens it. */
    private fun circleHome(user: User): Pair<MainActivity, CircleFragment> {
        CacheManager.saveCacheUser(user)
        MainActivity.start(app, TAB.Post)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val tab = main.supportFragmentManager.findFragmentByTag(TAB.Post.value) as MainActivity.PostTabFragment
        // The circle page appears only after the 圈子 entry is clicked. currentPage has a view once
        // that page is created.
        viewWithText(tab.requireView(), "圈子")!!.performClick()
        awaitUntil { tab.currentPage()?.view != null }
        return main to tab.currentPage() as CircleFragment
    }

    private fun openSettings(user: User, circle: Circle): CircleSettingsActivity {
        val page = openCircle(user, circle)
        page.findViewById<View>(R.id.btnMember).performClick()
        return next(page, CircleSettingsActivity::class.java)
    }

    /** The row of [list] that [match]es, once it is there; the list is scrolled through to find it. */
    private fun row(list: RecyclerView, match: (View) -> Boolean): View {
        var row: View? = null
        var position = 0
        awaitUntil {
            row = list.children.firstOrNull(match)
            // While nothing matches and the adapter has items, this scrolls to the next position,
            // wrapping by item count. With 3 items it scrolls to 0, 1, 2, 0 and on. With no items,
            // or no adapter, nothing scrolls and the wait continues.
            list.adapter?.itemCount?.takeIf { row == null && it > 0 }?.let { list.scrollToPosition(position++ % it) }
            row != null
        }
        return row!!
    }

    /**
     * Matches a row inside which viewWithText finds the text.
     */
    private fun row(list: RecyclerView, text: String) = row(list) { viewWithText(it, text) != null }

    @Test
    fun thePostTabsCircleHomeShowsJoinedCirclesWithNewPostsAndTheRankedTabs() {
        val circle = circle("跑步圈")
        call(member) { ApiService.api.circleApply(circle.id) }
        // Two posts are made, one by owner and one by member, yet member's card is expected to
        // read 更新1.
        call(owner) { ApiService.api.createPost(hashMapOf("content" to "明早六点西湖见", "attachment" to arrayListOf<Any>(), "circle_id" to circle.id)) }
        call(member) { ApiService.api.createPost(hashMapOf("content" to "我带早餐", "attachment" to arrayListOf<Any>(), "circle_id" to circle.id)) }
        // More members, but no posts
        val quiet = circle("安静读书会")
        // quiet has more members but no posts. The day board leaves it out, and the total board
        // ranks it below circle.
        for (user in listOf(member, other)) call(user) { ApiService.api.circleApply(quiet.id) }

        val (main, home) = circleHome(member)
        val joined = home.requireView().findViewById<ViewGroup>(R.id.viewHomeCircles)
        var card: CircleItemView? = null
        // The card is found by circle id, not by position in the joined list.
        awaitUntil { views(joined, CircleItemView::class.java).firstOrNull { it.circle?.id == circle.id }?.also { card = it } != null }
        assertEquals(listOf("跑步圈", "更新1"), listOf(R.id.txtName, R.id.txtUpdates).map { card!!.findViewById<TextView>(it).text })

        var hot: RecyclerView? = null
        awaitUntil {
            // The shown ranked tab is the resumed CircleTypeFragment, and its list exists once it
            // has a view.
            hot = home.childFragmentManager.fragments.filterIsInstance<CircleTypeFragment>().firstOrNull { it.isResumed }
                ?.view?.findViewById(R.id.recyclerView)
            hot != null
        }
        row(hot!!) { (it as? CircleItemView)?.circle?.id == circle.id }.performClick()
        assertEquals(CircleDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // 日榜: the circles active today; 总榜: all of them by their heat (members, posts and comments)
        fun board(type: CircleListType): List<String> {
            var names: List<String>? = null
            awaitUntil {
                // Waits for the fragment whose viewModel type equals the board's value and whose
                // list is non-empty. An empty list keeps the wait going.
                names = home.childFragmentManager.fragments.filterIsInstance<CircleTypeFragment>().firstOrNull { it.view != null && it.viewModel.type == type.value }
                    ?.viewModel?.adapter?.dataList?.map { it.name }?.takeIf { it.isNotEmpty() }
                names != null
            }
            return names!!
        }
        assertTrue("跑步圈" in board(CircleListType.DAY) && "安静读书会" !in board(CircleListType.DAY))
        // indexOf gives -1 for a missing name. A missing 跑步圈 gives -1, which lies outside any 0
        // until range. A missing 安静读书会 makes 0 until -1 empty. So both must be listed, with 跑步圈
        // first.
        assertTrue(board(CircleListType.TOTAL).let { it.indexOf("跑步圈") in 0 until it.indexOf("安静读书会") })
        card!!.performClick()
        // The card hands the whole Circle to the detail screen as a parcelable extra named circle.
        assertEquals(circle.id, (shadowOf(main).nextStartedActivity.getParcelableExtra<Circle>("circle"))!!.id)
        // Opening the circle hides the card's update count.
        assertEquals(View.GONE, card!!.findViewById<View>(R.id.txtUpdates).visibility)
        home.requireView().findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(CircleSearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCircleHomesCreateButtonMakesACircleWithItsCoverAndOpensIt() {
        val (main, home) = circleHome(owner)
        home.requireView().findViewById<View>(R.id.btnCreate).performClick()
        val create = next(main, CreateCircleActivity::class.java)
        assertEquals("创建圈子", create.findViewById<TextView>(R.id.tvTitle).text)
        create.findViewById<EditText>(R.id.editName).setText("观鸟小组")
        create.findViewById<EditText>(R.id.editBio).setText("周末一起去湿地公园观鸟拍照")
        create.findViewById<View>(R.id.btnCreate).performClick()
        // Without a cover, creating is refused with this toast, and no screen opens.
        awaitUntil { latestToast() == "请设置圈子封面" }

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        create.findViewById<View>(R.id.viewCover).performClick()
        // The picker's listener is fed the result directly, as if an image had been chosen, with
        // its cutPath pointing at the file from Trade.png.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { cutPath = Trade.png(4, 4).path }))
        create.findViewById<View>(R.id.btnCreate).performClick()
        val page = next(create, CircleDetailActivity::class.java)
        awaitUntil { page.findViewById<TextView>(R.id.txtName).text == "观鸟小组" }
        // The detail screen receives the new circle in its intent, and that id is read back from
        // the server.
        val made = call(owner) { ApiService.api.circleDetail(page.intent.getParcelableExtra<Circle>("circle")!!.id) }
        // self_role 2 is the creator's role in these checks. The transfer test expects 2 for the
        // new owner and 0 for the old one.
        assertEquals(listOf("周末一起去湿地公园观鸟拍照", 2), listOf(made.bio, made.self_role))
        assertNotNull(made.avatar)
        // The circle home lists it among the user's circles.
        awaitUntil { viewWithText(home.requireView(), "观鸟小组") != null }
    }

    @Test
    fun aCircleLinkOpensItsPageWhereTheCreatorEditsAndAVisitorJoins() {
        val circle = circle("桌游局")
        val own = openCircle(owner, circle)
        own.findViewById<View>(R.id.btnEdit).performClick()
        val edit = next(own, CreateCircleActivity::class.java)
        edit.findViewById<EditText>(R.id.editName).setText("周五桌游局")
        edit.findViewById<View>(R.id.btnCreate).performClick()
        // Waiting for the edit screen to finish ensures the rename was saved before member opens
        // the page.
        awaitUntil { edit.isFinishing }

        val page = openCircle(member, circle)
        assertEquals("周五桌游局", page.findViewById<TextView>(R.id.txtName).text)
        val join = page.findViewById<TextView>(R.id.btnAction)
        assertEquals("加入", join.text)
        assertEquals("参与圈子", page.findViewById<TextView>(R.id.btnBottom).text)
        join.performClick()
        awaitUntil { join.text == "已加入" }
        // Two members after the join: owner and member.
        assertEquals(2, call(owner) { ApiService.api.circleDetail(circle.id) }.member_count)
    }

    @Test
    fun theCreatorMakesAdminsMutesRemovesAndTransfersAndAnAdminIsOfferedLess() {
        val circle = circle("读书会")
        call(member) { ApiService.api.circleApply(circle.id) }
        call(other) { ApiService.api.circleApply(circle.id) }
        val settings = openSettings(owner, circle)
        settings.findViewById<View>(R.id.viewMembers).performClick()
        val members = next(settings, CircleMembersActivity::class.java)
        val list = members.findViewById<RecyclerView>(R.id.recyclerView)
        members.findViewById<View>(R.id.btnManage).performClick()
        // Clicks the member's row button, then answers two dialogs in turn: first with the
        // action's label, then with no argument. Manage mode must already be on through the
        // screen's btnManage.
        fun manage(name: String, action: String) {
            row(list, name).findViewById<View>(R.id.btnManage).performClick()
            answerDialog(action)
            answerDialog()
        }
        // Maps nickname to a pair of role and mute, as owner reads the list. A removed member has
        // no key.
        fun roles() = call(owner) { ApiService.api.circleMembers(circle.id, null) }.list.associate { it.user!!.nickname to (it.role to it.mute) }

        manage("成员B", "添加管理员")
        // Role 1 is the admin role in these checks. 0 with mute true marks a muted plain member.
        awaitUntil { roles()["成员B"] == (1 to false) }
        manage("成员C", "禁言")
        awaitUntil { roles()["成员C"] == (0 to true) }

        // An admin manages members only, and cannot hand out roles.
        val asAdmin = next(openSettings(member, circle).apply { findViewById<View>(R.id.viewMembers).performClick() }, CircleMembersActivity::class.java)
        val adminList = asAdmin.findViewById<RecyclerView>(R.id.recyclerView)
        asAdmin.findViewById<View>(R.id.btnManage).performClick()
        // The admin gets no manage button on the creator's row.
        assertEquals(View.GONE, row(adminList, "圈主A").findViewById<View>(R.id.btnManage).visibility)
        row(adminList, "成员C").findViewById<View>(R.id.btnManage).performClick()
        // The dialog is an AlertDialog whose list adapter holds the offered actions in order.
        val offered = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.adapter
        assertEquals(listOf("取消禁言", "移除", "移除并禁言"), (0 until offered.count).map { offered.getItem(it).toString() })

        // The mute list lifts the mute.
        CacheManager.saveCacheUser(owner)
        settings.findViewById<View>(R.id.viewMutes).performClick()
        val mutes = next(settings, CircleMuteListActivity::class.java)
        row(mutes.findViewById(R.id.recyclerView), "成员C").findViewById<View>(R.id.btnUnMute).performClick()
        awaitUntil { roles()["成员C"] == (0 to false) }

        // The search in members finds by name.
        val input = members.findViewById<EditText>(R.id.txtSearch)
        input.setText("成员")
        row(members.findViewById(R.id.recyclerViewSearch), "成员C")
        // The search text is cleared again before the following manage calls look rows up in list.
        input.setText("")

        manage("成员C", "移除")
        awaitUntil { "成员C" !in roles() }
        manage("成员B", "撤销管理员")
        awaitUntil { roles()["成员B"] == (0 to false) }
        // The transfer goes to 成员B after the admin role was taken back. owner then reads self_role
        // 0.
        manage("成员B", "转让圈子")
        awaitUntil { roles()["成员B"]?.first == 2 }
        assertEquals(0, call(owner) { ApiService.api.circleDetail(circle.id) }.self_role)
    }

    @Test
    fun aCircleThatReviewsTakesARequestAndAMemberLeaves() {
        val circle = circle("摄影社")
        call(other) { ApiService.api.circleApply(circle.id) }
        val settings = openSettings(owner, circle)
        // Flipping auto-add makes need_apply true on the server, so joins from then on wait for
        // approval.
        settings.findViewById<SwitchCompat>(R.id.switchAutoAdd).performClick()
        awaitUntil { call(owner) { ApiService.api.circleDetail(circle.id) }.need_apply }

        // The visitor's join is a request until it is approved; visitors get no owner's toggles.
        val visitor = openSettings(member, circle)
        // A visitor who has not joined gets no auto-add toggle.
        assertEquals(View.GONE, visitor.findViewById<View>(R.id.viewAutoAdd).visibility)
        val page = openCircle(member, circle)
        page.findViewById<View>(R.id.btnAction).performClick()
        awaitUntil { page.findViewById<TextView>(R.id.btnAction).text == "已申请" }
        // A pending request leaves self_role null.
        assertNull(call(member) { ApiService.api.circleDetail(circle.id) }.self_role)

        val leaving = openSettings(other, circle)
        // other joined before review was turned on, so other is a plain member and gets the exit
        // button once settings load.
        awaitUntil { leaving.findViewById<View>(R.id.btnExit).visibility == View.VISIBLE }
        // A plain member sees the members; only their management is the admins'.
        row(leaving.findViewById(R.id.recyclerView), "圈主A")
        // 2人 counts owner and other. member's pending request is not included.
        assertEquals("圈子成员  2人", leaving.findViewById<TextView>(R.id.txtMemberCount).text)
        assertEquals(View.GONE, leaving.findViewById<View>(R.id.viewMembersCell).visibility)
        leaving.findViewById<View>(R.id.btnExit).performClick()
        answerDialog()
        awaitUntil { leaving.isFinishing }
        assertNull(call(other) { ApiService.api.circleDetail(circle.id) }.self_role)
    }

    @Test
    fun circleSearchFindsCirclesAndTheirPostsAndAUsersCirclesAreListed() {
        val shop = account("13800001715", "店主E")
        val circle = call(shop) { ApiService.api.createCircle(mapOf("name" to "咖啡探店", "bio" to "城里好喝的咖啡都在这里")) }
        call(shop) { ApiService.api.createPost(hashMapOf("content" to "这家手冲咖啡很好喝", "attachment" to arrayListOf<Any>(), "circle_id" to circle.id)) }
        CacheManager.saveCacheUser(member)
        val search = Robolectric.buildActivity(CircleSearchActivity::class.java, Intent(app, CircleSearchActivity::class.java)).setup().get()
        val input = search.findViewById<EditText>(R.id.txtSearch)
        input.setText("咖啡")
        // The search runs on the IME search action, not on text change.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val pages = search.findViewById<ViewPager>(R.id.viewPager).adapter as CircleSearchActivity.PagerAdapter
        // Waits until every page has a view. Page 0 lists circles, and page 1 lists posts.
        awaitUntil { pages.fragments.all { it.view != null } }
        row(pages.fragments[0].requireView().findViewById(R.id.recyclerView), "咖啡探店")
        search.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val posts = pages.fragments[1].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { posts.children.any { (it as? PostItemView)?.post?.content == "这家手冲咖啡很好喝" } }

        // Another user's circles, each under the role that user has there.
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Without the third argument, the screen shows another user's circles in a single
        // fragment.
        CircleOfUserActivity.start(screen, shop.id)
        val theirs = next(screen, CircleOfUserActivity::class.java)
        assertEquals("TA的圈子", theirs.findViewById<TextView>(R.id.tvTitle).text)
        val shown = theirs.supportFragmentManager.fragments.filterIsInstance<CircleOfUserFragment>().single()
        awaitUntil { shown.view?.findViewById<RecyclerView>(R.id.recyclerView) != null }
        val entry = row(shown.requireView().findViewById(R.id.recyclerView), "咖啡探店")
        // The row's title states the role shop has there, which is creator.
        assertEquals("TA是创建者", entry.findViewById<TextView>(R.id.txtTitle).text)
        // One's own circles come in two tabs, joined and created; one kept off the profile is not
        // listed to others.
        val settings = openSettings(shop, circle)
        // With true, the screen opens on index 1 of its pager, the tab that lists the created
        // circles.
        CircleOfUserActivity.start(settings, shop.id, true)
        val mine = next(settings, CircleOfUserActivity::class.java)
        assertEquals(1, mine.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val created = mine.supportFragmentManager.fragments.filterIsInstance<CircleOfUserFragment>().first { it.isResumed }
        awaitUntil { created.view?.findViewById<RecyclerView>(R.id.recyclerView) != null }
        row(created.requireView().findViewById(R.id.recyclerView), "咖啡探店")
        settings.findViewById<SwitchCompat>(R.id.switchProfile).performClick()
        // Once the profile switch is off, member's view of shop's circles must leave this circle
        // out.
        awaitUntil { call(shop) { ApiService.api.circleDetail(circle.id) }.settings?.profile_visible == false }
        assertFalse(call(member) { ApiService.api.circleOfUser(shop.id, null) }.list.any { it.id == circle.id })
    }

    @Test
    fun circleSearchStillSearchesAfterTheScreenIsRecreated() {
        val roaster = account("13800001716", "烘焙师H")
        call(roaster) { ApiService.api.createCircle(mapOf("name" to "烘豆研究所", "bio" to "一起研究咖啡豆的烘焙")) }
        CacheManager.saveCacheUser(member)
        // turned, as a rotation does: the pager shows the fragments the screen restored
        val search = Robolectric.buildActivity(CircleSearchActivity::class.java, Intent(app, CircleSearchActivity::class.java)).setup().recreate().get()
        val input = search.findViewById<EditText>(R.id.txtSearch)
        input.setText("烘豆")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val pages = search.findViewById<ViewPager>(R.id.viewPager).adapter as CircleSearchActivity.PagerAdapter
        row(pages.fragments[0].requireView().findViewById(R.id.recyclerView), "烘豆研究所")
    }
}
