package com.quadabex.fellow

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.quadabex.fellow.ui.SplashActivity
import com.quadabex.fellow.ui.WelcomeDialog
import com.quadabex.taowo.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start (README): Android's part is played by Robolectric. Starts the REST stand-in, launches
 * the launcher activity in the manifest's Application, agrees to the privacy dialog the way a user
 * would, lets the app route, then prints the screen it reached and saves target/start-screen.png.
 * Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("REST stand-in: ${TestServer.url}")
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Started ${screen.javaClass.simpleName} in ${screen.application.javaClass.simpleName}")
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog is WelcomeDialog && dialog.isShowing) {
            println("Privacy dialog shown: agreeing")
            dialog.findViewById<TextView>(R.id.btnAgree).performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(screen).nextStartedActivity?.let { intent ->
            screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("Screen reached: ${screen.javaClass.name}")
        val root = screen.window.decorView
        root.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
