package com.quadabex.fellow

import android.os.Looper
import com.quadabex.fellow.stubserver.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The REST stand-in on loopback, started once; ApiService reads its URL from taowo.api.url. */
object TestServer {
    val url: String by lazy { StubServer.start().also { System.setProperty("taowo.api.url", it) } }
}

/** Runs the main looper until [done] holds (requests finish on an io thread, then post to main). */
fun awaitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
