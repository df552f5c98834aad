package com.quadabex.fellow.ui.user

import android.Manifest
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.next
import com.quadabex.fellow.openLink
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.ui.live.ChatRoomActivity
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.LiveUser
import com.quadabex.fellow.ui.live.credit
import com.quadabex.fellow.ui.live.leaveRooms
import com.quadabex.fellow.ui.live.waitFor
import com.quadabex.fellow.views
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserPageSectionsTest {

    @Before
    fun setUp() {
        TestServer.url
    }

    @Test
    fun aUsersPageShowsTheGiftsCirclesAndGroupsMadeForThem() {
        val hana = account("13900001541", "Hana")
        val fitz = account("13900001542", "Fitz")
        // Hana is cached first, and the circle and group below are created next, which the roles
        // 圈主 and 群主 later reflect.
        CacheManager.saveCacheUser(hana)
        ApiService.api.createCircle(mapOf("name" to "山野徒步圈", "bio" to "周末一起去山里徒步看风景")).blockingFirst()
        StubServer.credit(hana.id, "diamond", 100)
        ApiService.api.createGroup(mapOf("avatar" to "data:image/jpeg;base64,AAAA", "name" to "徒步小队1541",
            "bio" to "每周末约一次徒步，欢迎新人加入")).blockingFirst()
        StubServer.credit(fitz.id, "diamond", 100)
        CacheManager.saveCacheUser(fitz)
        // Three sends of two distinct gifts: g1 twice, with counts 2 and 1, and g2 once. So the
        // wall title counts 2 and shows two gift views, not four items.
        for ((gift, count) in listOf("g1" to 2, "g2" to 1, "g1" to 1)) {
            ApiService.api.userSendGift(gift, mapOf("user_id" to hana.id, "count" to count)).blockingFirst()
        }

        val page = openLink(enterAs(fitz), "taowo://user/${hana.id}/", UserDetailActivity::class.java)
        // Both the title and the refreshed user data must be in before the header row is read.
        awaitUntil { page.findViewById<TextView>(R.id.txtTitle).text == "Hana" && page.viewModel.refreshUserAction.data.value != null }
        // Row 0 of the page's list is the header that holds these section views; single() fails if
        // a section appears twice or not at all.
        val header = row(page.findViewById<RecyclerView>(R.id.recyclerView), 0)
        val gifts = views(header, UserGiftsView::class.java).single()
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, gifts.layoutParams.width)
        assertEquals("礼物墙（2）", gifts.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(2, gifts.findViewById<LinearLayout>(R.id.viewGifts).childCount)
        val circles = views(header, UserCirclesView::class.java).single()
        assertEquals("山野徒步圈", circles.findViewById<TextView>(R.id.txtCircleTitle).text.toString())
        assertEquals("TA是圈主", circles.findViewById<TextView>(R.id.txtCircleRole).text.toString())
        assertEquals("TA是群主", circles.findViewById<TextView>(R.id.txtGroupRole).text.toString())
        assertEquals("TA的1个群组", circles.findViewById<TextView>(R.id.txtGroupCount).text.toString())
    }

    @Test
    fun aHostsPageShowsTheirRoomWithItsTopContributorAndATapOpensIt() {
        val host = LiveUser.create("主播", verified = true)
        val room = host.startLive()
        val fan = LiveUser.create("粉丝")
        credit(fan, 10)
        // The fan's gift in the room is what puts the fan's nickname, 粉丝, in the section's
        // top-user title.
        fan.api.roomSendGift(room.id, mapOf("user_id" to listOf(host.user.id), "gift_id" to "g2", "count" to 1)).blockingFirst()

        val page = openLink(enterAs(fan.user), "taowo://user/${host.user.id}/", UserDetailActivity::class.java)
        awaitUntil { page.viewModel.refreshUserAction.data.value != null }
        val section = views(row(page.findViewById<RecyclerView>(R.id.recyclerView), 0), UserHostLevelView::class.java).single()
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, section.layoutParams.width)
        assertEquals("粉丝", section.findViewById<TextView>(R.id.txtTopUserTitle).text.toString())
        // 直播中, while the host is live
        assertTrue(section.findViewById<TextView>(R.id.txtLiving).let { it.visibility == View.VISIBLE && it.text == "直播中" })
        // RECORD_AUDIO is granted before the tap that enters the room.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        section.performClick()
        next(page, ChatRoomActivity::class.java)
        // Entry is confirmed through LiveCenter's current room, and leaveRooms then leaves it
        // before the test ends.
        waitFor { LiveCenter.currentRoom?.id == room.id }
        leaveRooms()
    }

    @Test
    fun myPagesPostButtonOpensTheEditorWithTodaysAllowance() {
        val poppy = account("13900001543", "Poppy")
        val main = enterAs(poppy)
        main.findViewById<View>(R.id.tabMine).performClick()
        // The tab's user view is awaited because it appears only after the tab switch.
        awaitUntil { main.findViewById<View>(R.id.viewUser) != null }
        main.findViewById<View>(R.id.viewUser).performClick()
        val page = next(main, UserDetailActivity::class.java)
        val post = page.findViewById<TextView>(R.id.btnChat)
        // On one's own page the chat button slot reads 发动态 and opens CreatePostActivity.
        assertEquals("发动态", post.text.toString())
        post.performClick()
        val editor = next(page, CreatePostActivity::class.java)
        // A fresh account that has posted nothing is expected to have 3 posts left today.
        assertEquals("今天还可以发布3条动态", editor.findViewById<TextView>(R.id.tvInfo).text.toString())
    }
}
