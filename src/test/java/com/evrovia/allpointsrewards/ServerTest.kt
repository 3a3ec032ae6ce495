package com.evrovia.allpointsrewards

import android.os.Looper
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import com.evrovia.allpointsrewards.view.connectivity.currentDialog
import stubs.server.LocalServers
import java.nio.file.Paths

/**
 * Base of the tests that run the app against the server replacements of stubs/server (default data),
 * started before the Application is made, so that its HTTP clients go to them.
 */
abstract class ServerTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServers() {
            LocalServers.start(Paths.get("stubs/server/data/default.json"))
        }

        @AfterClass @JvmStatic
        fun stopServers() = LocalServers.stop()
    }

    /** Each test is a new start of the app's process: a dialog that a former test left open went with it. */
    @Before
    fun newProcess() {
        currentDialog = null
    }

    /** Answers still on their way land in this test's app, not in the next one's start. */
    @After
    fun settle() {
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until [done] holds: answers come on background threads and post back to it. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
