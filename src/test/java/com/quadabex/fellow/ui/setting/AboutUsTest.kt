/*
 * Drives the about screen against the stub server. It checks the shown version and the user agent,
 * then taps the upgrade check twice. The first tap comes with nothing newer published and expects
 * a toast. The second comes after Updates.publish and expects a dialog whose positive button ends
 * in an ACTION_VIEW intent for the downloaded apk. The same check view is reused for both taps, so
 * the publish between them is what changes the outcome.
 */
package com.quadabex.fellow.ui.setting

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.stubserver.Updates
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutUsTest {

    @Test
    fun aboutShowsTheVersionAndTheCheckOffersOnlyANewerReleaseWhichDownloadsToTheInstaller() {
        // A bare read whose value is dropped, so it runs only for its getter's effect; it comes
        // before the activity is built.
        TestServer.url
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V1.0.0(1)", about.findViewById<TextView>(R.id.tv_version).text.toString())
        assertTrue(BBApplication.userAgent.startsWith("Taowo/1.0.0 "))

        val check = about.findViewById<TextView>(R.id.tv_check_upgrade)
        check.performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "已经是最新版本了" }

        // Published with code 2 and name 1.1.0; the dialog below is expected to use the name as
        // title and the notes as message.
        Updates.publish(2, "1.1.0", "修复了一些问题")
        check.performClick()
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("1.1.0", prompt.title.toString())
        assertEquals("修复了一些问题", prompt.message.toString())

        // 立即升级 downloads the release's apk and hands it to the package installer
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // Polls because the download finishes asynchronously; also() keeps the intent, since
        // nextStartedActivity removes it from the queue when read.
        awaitUntil { shadowOf(about).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The file name is expected to follow the version name: 1.1.0 gives taowo-1.1.0.apk.
        val apk = java.io.File(install!!.data!!.path!!)
        assertEquals("taowo-1.1.0.apk", apk.name)
    }
}
