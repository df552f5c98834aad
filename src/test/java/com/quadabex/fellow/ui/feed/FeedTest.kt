/*
 * Robolectric tests of the feed: the Post tab's square feed, post detail pages with comments, the
 * post editor with pictures, place and circle, and deleting, pinning, review and circle
 * moderation. Data is made through ApiService as whichever user was last given to
 * CacheManager.saveCacheUser, so the helpers cache the acting user before each call. The tests
 * then drive the screens and check the result both on screen and on the server through call. setUp
 * makes an author and a reader before every test. Staff and circle members are made as a test
 * needs them.
 */
package com.quadabex.fellow.ui.feed

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.answerDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.inTurn
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.ResBody
import com.quadabex.fellow.model.User
import com.quadabex.fellow.latestToast
import com.quadabex.fellow.next
import com.quadabex.fellow.openLink
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.circle.CircleDetailActivity
import com.quadabex.fellow.ui.circle.view.CircleItemView
import com.quadabex.fellow.ui.feed.location.ChooseLocationActivity
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.fellow.viewWithText
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import io.reactivex.Observable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private lateinit var author: User
    private lateinit var reader: User
    /**
     * The getter reads the application again on each access instead of keeping one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A registered user who has read the content rules once. */
    private fun login(phone: String, name: String): User {
        StubServer.seedAccount(phone, "pw", name, "g")
        val user = ApiService.api.login(mapOf("phone" to phone, "password" to "pw")).blockingFirst().data!!
        CacheManager.saveCacheUser(user)
        ApiService.api.readReviewRules(emptyMap()).blockingFirst()
        // Clearing rules on the returned object means every later saveCacheUser with this user
        // stores it without a rules value.
        return user.apply { rules = null }
    }

    /**
     * The !! makes a response without data fail at once with a NullPointerException inside the
     * test.
     */
    private fun <T> call(request: Observable<ResBody<T>>): T = request.blockingFirst().data!!

    @Before
    fun setUp() {
        TestServer.url
        author = login("13800001701", "Author")
        reader = login("13800001702", "Reader")
    }

    /**
     * Caching by first makes by the post's author; circle_id is sent only when a circle is given,
     * otherwise the post belongs to no circle.
     */
    private fun post(by: User, content: String, circle: Circle? = null): Post {
        CacheManager.saveCacheUser(by)
        val params = hashMapOf<String, Any>("content" to content, "attachment" to arrayListOf<Any>())
        circle?.let { params["circle_id"] = it.id }
        return call(ApiService.api.createPost(params))
    }

    private fun circle(by: User, name: String): Circle {
        CacheManager.saveCacheUser(by)
        return call(ApiService.api.createCircle(mapOf("name" to name, "bio" to "一起分享生活里的小事情")))
    }

    private fun startMain(user: User): MainActivity {
        CacheManager.saveCacheUser(user)
        MainActivity.start(app, TAB.Post)
        // The main screen is started through the application and its intent is built into an
        // activity that opens on the Post tab.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * A null list gives an empty list, and only PostItemView children count, so other rows of the
     * feed are skipped.
     */
    private fun rows(list: RecyclerView?) = list?.children?.filterIsInstance<PostItemView>().orEmpty()

    /** The row of post [id] in the square feed the Post tab shows. */
    private fun feedRow(main: MainActivity, id: String): PostItemView? {
        val tab = main.supportFragmentManager.findFragmentByTag(TAB.Post.value) as MainActivity.PostTabFragment
        return rows((tab.currentPage() as? PostListFragment)?.view?.findViewById(R.id.recyclerView)).firstOrNull { it.post?.id == id }
    }

    private fun openCircle(user: User, circle: Circle): CircleDetailActivity {
        CacheManager.saveCacheUser(user)
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CircleDetailActivity.start(from, circle)
        // A bare AppCompatActivity only launches the circle page; the intent it starts is built
        // into CircleDetailActivity.
        return Robolectric.buildActivity(CircleDetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /** The sheet of actions the row's more button opens. */
    private fun actions(host: AppCompatActivity, row: PostItemView): PostActionsDialog {
        row.findViewById<View>(R.id.btnMore).performClick()
        awaitUntil { host.supportFragmentManager.fragments.any { it is PostActionsDialog } }
        // If host holds more than one PostActionsDialog, the most recently added one is returned.
        return host.supportFragmentManager.fragments.filterIsInstance<PostActionsDialog>().last()
    }

    /**
     * The title's parent is the clickable item; a title not in the sheet makes the !! throw.
     */
    private fun PostActionsDialog.tap(title: String) = (viewWithText(container, title)!!.parent as View).performClick()

    @Test
    fun thePostTabShowsTheFeedWhereALikeCountsAndNotifiesTheAuthor() {
        val p = post(author, "今天去爬山了")
        val main = startMain(reader)
        var row: PostItemView? = null
        awaitUntil { feedRow(main, p.id)?.also { row = it } != null }
        row!!.findViewById<View>(R.id.btnLike).performClick()
        // The wait is on the server's count, so the row's label is checked only once the like is
        // stored.
        awaitUntil { call(ApiService.api.postDetail(p.id)).like_count == 1 }
        assertEquals("1", row!!.findViewById<TextView>(R.id.txtLikeCount).text)
        assertEquals(true, call(ApiService.api.postDetail(p.id)).is_like)

        // The author is cached to read the author's notifications; the like must name the reader
        // and link to the post's URI.
        CacheManager.saveCacheUser(author)
        val like = call(ApiService.api.notificationList("like")).list.first()
        assertEquals(listOf("Reader", "taowo://post/${p.id}/"), listOf(like.from_user?.nickname, like.link))
        // A second tap takes the like back.
        CacheManager.saveCacheUser(reader)
        row!!.findViewById<View>(R.id.btnLike).performClick()
        awaitUntil { call(ApiService.api.postDetail(p.id)).like_count == 0 }
        // 评论 opens the post, as the row does.
        row!!.findViewById<View>(R.id.btnComment).performClick()
        assertEquals(PostDetailActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun aPostLinkOpensTheDetailWhereACommentShowsCountsNotifiesAndIsDeleted() {
        val p = post(author, "求推荐好看的电影")
        CacheManager.saveCacheUser(reader)
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // inTurn wraps routing the post's link and capturing the detail activity it starts.
        val detail = inTurn {
            Router.startUri(screen, "taowo://post/${p.id}/")
            next(screen, PostDetailActivity::class.java)
        }
        // the page's own loads are in, so no late answer replaces the comment sent next
        awaitUntil { detail.viewModel.refreshPostAction.data.value != null && detail.viewModel.refreshAction.loading.value == false }
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val input = detail.findViewById<EditText>(R.id.etContent)
        fun comment() = list.children.firstOrNull { viewWithText(it, "推荐《海上钢琴师》") != null }

        // A blank comment is sent first; the count of 1 checked below shows only the real text
        // became a comment.
        input.setText("   ")
        detail.findViewById<View>(R.id.btnSend).performClick()
        input.setText("推荐《海上钢琴师》")
        detail.findViewById<View>(R.id.btnSend).performClick()
        awaitUntil { comment() != null }
        assertEquals(1, call(ApiService.api.postDetail(p.id)).comment_count)
        CacheManager.saveCacheUser(author)
        assertEquals("推荐《海上钢琴师》", call(ApiService.api.notificationList("comment")).list.first().content)

        CacheManager.saveCacheUser(reader)
        comment()!!.performClick()
        // The first answer picks 删除 from the comment's menu and the second confirms it.
        answerDialog("删除")
        answerDialog()
        awaitUntil { comment() == null }
        assertEquals(0, call(ApiService.api.postDetail(p.id)).comment_count)
    }

    @Test
    fun aCirclesPostButtonOpensTheEditorThatPostsPicturesAndANearbyPlace() {
        val climber = login("13800001703", "Climber")
        val circle = circle(climber, "爬山小分队")
        val page = openCircle(climber, circle)
        page.findViewById<View>(R.id.btnBottom).performClick()
        val editor = next(page, CreatePostActivity::class.java)
        // No posts yet today, so 3 of the daily 3 remain.
        assertEquals("今天还可以发布3条动态", editor.findViewById<TextView>(R.id.tvInfo).text)

        // The gallery hands back the two pictures the user picks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Pictures of 3×2 and 4×4 pixels; their sizes come back below as each attachment's width
        // and height.
        val pictures = listOf(Trade.png(3, 2), Trade.png(4, 4))
        // The first cell of the picture grid opens the picker; its result is handed straight to
        // PictureSelectionConfig.listener.
        editor.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        PictureSelectionConfig.listener.onResult(pictures.map {
            LocalMedia().apply { path = it.path; realPath = it.path; mimeType = "image/png" }
        }.toMutableList())

        // The place: the nearest of the places around the device's position.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        editor.findViewById<View>(R.id.btnLocation).performClick()
        // The location chooser is started for a result; its intent is built into the chooser, and
        // its result intent is later fed back to the editor by receiveResult.
        val request = shadowOf(editor).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(ChooseLocationActivity::class.java, request.intent).setup().get()
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.2590; longitude = 120.1490 })
        val places = chooser.findViewById<RecyclerView>(R.id.recyclerView)
        // Places load after the simulated fix, so the list is polled until it has a row; the first
        // row must be 断桥残雪.
        awaitUntil { places.childCount > 0 }
        assertEquals("断桥残雪", places.getChildAt(0).findViewById<TextView>(R.id.txtName).text)
        places.getChildAt(0).performClick()
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)

        // The chooser lists the climber's circles; the one picked goes with the post.
        val picked = circle(climber, "徒步群")
        editor.findViewById<View>(R.id.btnCircle).performClick()
        val choose = shadowOf(editor).nextStartedActivityForResult
        val circles = Robolectric.buildActivity(ChoosePostCirclesActivity::class.java, choose.intent).setup().get()
        val list = circles.findViewById<RecyclerView>(R.id.recyclerView)
        fun pick() = list.children.firstOrNull { (it as? CircleItemView)?.circle?.id == picked.id }
        awaitUntil { pick() != null }
        pick()!!.performClick()
        shadowOf(editor).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(circles).resultIntent)
        assertEquals("同步到圈子：徒步群", editor.findViewById<TextView>(R.id.btnCircle).text)

        editor.findViewById<EditText>(R.id.et_content).setText("山顶的风景")
        editor.findViewById<View>(R.id.btnTitleRight).performClick()
        // A longer wait than usual, since posting includes sending both pictures.
        awaitUntil(10000) { editor.isFinishing }
        // The climber has posted nothing else, so the first feed entry is the post just made.
        val made = call(ApiService.api.userFeeds(climber.id, null)).list.first()
        assertEquals(listOf("山顶的风景", "断桥残雪", picked.id), listOf(made.content, made.location?.name, made.circle?.id))
        assertEquals(listOf(3 to 2, 4 to 4), made.attachment!!.map { it.width to it.height })
        // Each picture is served back at the address the post gives.
        assertArrayEquals(pictures[1].readBytes(), URL(made.attachment!![1].url).readBytes())
    }

    @Test
    fun ownPostsAreDeletedPinningWantsVipAndReviewersTakePostsDown() {
        val own = post(reader, "删掉这条")
        val other = post(author, "一条违规的动态")
        val main = startMain(reader)
        var row: PostItemView? = null
        awaitUntil { feedRow(main, own.id)?.also { row = it } != null }
        val sheet = actions(main, row!!)
        // Pinning to one's page is for VIPs: a non-VIP is asked to become one, and nothing is pinned.
        sheet.container.findViewById<View>(R.id.viewTop).performClick()
        assertFalse(sheet.container.findViewById<SwitchCompat>(R.id.switchTop).isChecked)
        assertEquals(false, call(ApiService.api.postDetail(own.id)).top)
        sheet.tap("删除")
        answerDialog()
        awaitUntil { feedRow(main, own.id) == null }
        // The post must be gone from the server's square feed too, not only from the screen.
        assertFalse(call(ApiService.api.squareFeeds(null)).list.any { it.id == own.id })

        // A reviewer is offered the review actions the server gives and takes the post down.
        StubServer.makeStaff("13800001709")
        val reviewer = login("13800001709", "Reviewer")
        val review = startMain(reviewer)
        awaitUntil { feedRow(review, other.id)?.also { row = it } != null }
        // The reviewer's sheet offers 违规删除 for another user's post, confirmed by the next answer.
        actions(review, row!!).tap("违规删除")
        answerDialog()
        awaitUntil { feedRow(review, other.id) == null }
        assertFalse(call(ApiService.api.squareFeeds(null)).list.any { it.id == other.id })
    }

    @Test
    fun aReviewerDeletesACommentFromTheActionsATapOnItOffersWhereOthersHaveNone() {
        val p = post(author, "周末一起去露营")
        CacheManager.saveCacheUser(reader)
        // Two comments by the reader; reply_user_id null makes each a top-level comment.
        for (text in listOf("加微信领红包", "我也想去")) call(ApiService.api.createComment(mapOf("post_id" to p.id, "content" to text, "reply_user_id" to null)))
        // the post's page as [user] opens it by its link, once its comments are in
        fun comments(user: User): List<View> {
            CacheManager.saveCacheUser(user)
            val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val list = inTurn { openLink(from, "taowo://post/${p.id}/", PostDetailActivity::class.java) }.findViewById<RecyclerView>(R.id.recyclerView)
            awaitUntil { list.children.any { viewWithText(it, "我也想去") != null } }
            return list.children
        }
        // the actions a tap on the comment lists
        fun actions(user: User): List<String> {
            comments(user).first { viewWithText(it, "加微信领红包") != null }.performClick()
            val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
            return (0 until items.count).map { items.getItem(it).toString() }
        }
        // The post's author gets 回复 and 删除, while the reviewer gets 回复 and 违规删除 for the same
        // comment.
        assertEquals(listOf("回复", "删除"), actions(author))
        StubServer.makeStaff("13800001709")
        assertEquals(listOf("回复", "违规删除"), actions(login("13800001709", "Reviewer")))
        // The reviewer's menu from the previous line is still open, so these answers pick 违规删除 and
        // confirm it.
        answerDialog("违规删除")
        answerDialog()
        awaitUntil { latestToast() == "操作成功" }
        // The page is reopened as the author to check the comment is gone on the server side.
        assertNull(comments(author).firstOrNull { viewWithText(it, "加微信领红包") != null })
    }

    @Test
    fun aCircleAdminDeletesAndMutesAndTheMutedOrThoseOverTheDailyLimitCannotPost() {
        val circle = circle(author, "电影夜")
        CacheManager.saveCacheUser(reader)
        // The reader joins the circle so the reader's post can be made in it.
        call(ApiService.api.circleApply(circle.id))
        val bad = post(reader, "刷屏广告", circle)
        call(ApiService.api.createComment(mapOf("post_id" to bad.id, "content" to "顶一下", "reply_user_id" to null)))

        val page = openCircle(author, circle)
        // fragments[0] of the circle's pager holds the feed the member's post is looked for in.
        val hot = (page.findViewById<ViewPager>(R.id.viewPager).adapter as CircleDetailActivity.CirclePagerAdapter).fragments[0]
        fun feed() = rows(hot.view?.findViewById(R.id.recyclerView))
        var row: PostItemView? = null
        awaitUntil { feed().firstOrNull { it.post?.id == bad.id }?.also { row = it } != null }
        // The admin takes down the member's comment in the post's page, then the post and its poster's voice.
        row!!.performClick()
        val detail = next(page, PostDetailActivity::class.java)
        val comments = detail.findViewById<RecyclerView>(R.id.recyclerView)
        var comment: View? = null
        awaitUntil { comments.children.firstOrNull { viewWithText(it, "顶一下") != null }?.also { comment = it } != null }
        comment!!.performClick()
        answerDialog("删除")
        answerDialog()
        awaitUntil { call(ApiService.api.postDetail(bad.id)).comment_count == 0 }
        detail.findViewById<View>(R.id.btnMore).performClick()
        awaitUntil { detail.supportFragmentManager.fragments.any { it is PostActionsDialog } }
        // From the circle page's sheet the admin picks 删除并禁言, which removes the post and mutes its
        // poster.
        actions(page, row!!).tap("删除并禁言")
        answerDialog()
        awaitUntil { feed().none { it.post?.id == bad.id } }

        // The muted member's post button only says why.
        val muted = openCircle(reader, circle)
        muted.findViewById<View>(R.id.btnBottom).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "你已被该圈子禁言" }
        assertNull(shadowOf(muted).nextStartedActivity)

        // Three posts a day, then the button says so.
        val busy = login("13800001704", "Busy")
        // Three posts outside any circle use up the daily 3, so posting from a new circle is
        // refused with the limit message and no editor starts.
        repeat(3) { post(busy, "第${it}条") }
        val full = openCircle(busy, circle(busy, "话痨俱乐部"))
        full.findViewById<View>(R.id.btnBottom).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "今天已发布3条动态，明天再来吧" }
        assertNull(shadowOf(full).nextStartedActivity)
    }
}
