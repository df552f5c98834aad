package com.quadabex.fellow.tmp

import android.app.Activity
import com.quadabex.fellow.TestServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InflateAllTmpTest {
    @Test
    fun all() {
        TestServer.url
        val names = Regex("<activity android:name=\"([^\"]+)\"").findAll(File("src/main/AndroidManifest.xml").readText()).map { it.groupValues[1] }.toList()
        val out = StringBuilder()
        for (n in names) {
            try {
                Robolectric.buildActivity(Class.forName(n).asSubclass(Activity::class.java)).setup()
                out.append("OK $n\n")
            } catch (t: Throwable) {
                var c: Throwable? = t; var msg = ""
                while (c != null) { msg += " | " + c.javaClass.simpleName + ": " + (c.message ?: "").take(200).replace("\n", " "); c = c.cause }
                out.append("FAIL $n$msg\n")
            }
        }
        File("target/inflate-all.txt").writeText(out.toString())
    }
}
