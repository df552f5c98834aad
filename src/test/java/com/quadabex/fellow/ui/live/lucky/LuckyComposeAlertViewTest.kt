package com.quadabex.fellow.ui.live.lucky

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.live.lucky.alerts.LuckyComposeAlertView
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LuckyComposeAlertViewTest {

    @Before
    fun setUp() {
        TestServer.url
        StubServer.seedAccount("13800000901", "pw901", "Lucky", "g")
        CacheManager.saveCacheUser(ApiService.api.login(mapOf("phone" to "13800000901", "password" to "pw901")).blockingFirst().data!!)
    }

    @Test
    fun countIsCappedByTheGiftsOwnedAndAFailedComposeKeepsTheAlert() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val parent = host.findViewById<ViewGroup>(android.R.id.content)
        // Shown the way LuckyComposeActivity shows it for a tapped gift with a recipe.
        val rose = Gift("g1", "玫瑰", "", 1, 7, compose = Gift("g2", "花束", "", 10, 0, compose_count = 3))
        val alert = LuckyComposeAlertView(host)
        alert.gift = rose
        alert.compose = rose.compose!!
        alert.show(parent)

        repeat(3) { alert.findViewById<TextView>(R.id.btnPlus).performClick() }
        assertEquals("2", alert.findViewById<TextView>(R.id.txtCount).text)
        assertEquals("消耗玫瑰X6，合成花束X2", alert.findViewById<TextView>(R.id.txtTip).text)
        repeat(3) { alert.findViewById<TextView>(R.id.btnMinus).performClick() }
        assertEquals("1", alert.findViewById<TextView>(R.id.txtCount).text)

        // The package holds no lollipops, so composing fails with the server's error.
        alert.findViewById<TextView>(R.id.btnCompose).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "背包中该礼物数量不足" }
        assertTrue(alert.parent === parent)
    }
}
