/*
 * Exercises post creation and a post's location screen against the stub server, acting as a
 * freshly seeded account. setUp seeds the account, logs in through ApiService and stores the
 * returned user in CacheManager, so the screens and API calls act as that user. One test presses
 * the submit button of an empty CreatePostActivity and expects a toast while the screen stays
 * open. The other creates a post with a CheckInLocation through the API and binds it to a
 * PostItemView. It then follows the location link into PostLocationActivity and checks the name,
 * the formatted coordinates and the geo intent sent by the map button.
 */
package com.quadabex.fellow.ui.feed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.CheckInLocation
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostScreensTest {

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000501", "pw501", "Poster", "g")
        // blockingFirst waits for the login response, and the !! fails setUp if it carries no
        // data.
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000501", "password" to "pw501")).blockingFirst().data!!)
    }

    /**
     * Builds CreatePostActivity with an empty intent and runs it up to resumed.
     */
    private fun createScreen() =
        Robolectric.buildActivity(CreatePostActivity::class.java, Intent()).setup().get()

    @Test
    fun nothingToPostAsksForContent() {
        val screen = createScreen()
        // Submitting with neither text nor images must be refused with a toast.
        screen.findViewById<View>(R.id.btnTitleRight).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast())
        // The screen stays open on a failed check, so content can still be added.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aPostsLocationOpensTheLocationScreen() {
        val params = hashMapOf<String, Any>("content" to "在这里", "attachment" to arrayListOf<Any>(),
            "location" to CheckInLocation("西湖", 30.25, 120.15))
        // The post is created as the logged-in user, with an empty attachment list and the
        // location attached.
        val post = ApiService.api.createPost(params).blockingFirst().data!!
        // A bare AppCompatActivity hosts the item view, so the activity started by the location
        // click can be read from its shadow.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val item = PostItemView(host, null)
        item.post = post
        item.findViewById<View>(R.id.txtLocation).performClick()

        // The intent that the location click started is reused to build the location screen, so
        // the screen reads exactly the extras that the item view sent.
        val screen = Robolectric.buildActivity(PostLocationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("西湖", screen.findViewById<TextView>(R.id.txtLocationName).text)
        // Each coordinate is shown with six decimals: 30.25 becomes 30.250000.
        assertEquals("30.250000, 120.150000", screen.findViewById<TextView>(R.id.txtLocationCoordinate).text)
        screen.findViewById<View>(R.id.btnOpenMap).performClick()
        // The geo URI repeats the coordinates in its query and adds the place name in parentheses,
        // percent-encoded.
        assertEquals("geo:30.25,120.15?q=30.25,120.15(%E8%A5%BF%E6%B9%96)", shadowOf(screen).nextStartedActivity.dataString)
    }
}
