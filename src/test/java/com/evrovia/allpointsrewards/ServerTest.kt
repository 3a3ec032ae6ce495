package com.evrovia.allpointsrewards

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.registrationScreen.LoginActivity
import com.evrovia.giant.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.evrovia.allpointsrewards.view.connectivity.currentDialog
import stubs.playservices.ShadowFusedLocationProviderClient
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

    /** The app may use the device's location, and the device is at [lat], [lng]. */
    fun at(lat: Double, lng: Double) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        ShadowFusedLocationProviderClient.setLocation(Location("fused").apply {
            latitude = lat; longitude = lng; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The activity [from] started, checked to be a [cls], started with its intent. */
    fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    inline fun <reified F> FragmentActivity.tab(): F = supportFragmentManager.fragments.filterIsInstance<F>().first()

    fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /** Logs in through LoginActivity as the user does and returns it. */
    fun logIn(email: String = "jane@example.com", password: String = "Secret123"): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.input_email).text = email
        login.findViewById<TextView>(R.id.input_password).text = password
        login.findViewById<View>(R.id.sign_in_button).performClick()
        return login
    }

    /** [logIn], then waits until the app has stored the session and closed the login screen. */
    fun loggedIn(email: String = "jane@example.com", password: String = "Secret123") =
        logIn(email, password).also { login -> waitFor("login") { login.isFinishing } }

    /** The activity [intent] names, started with it. */
    fun <T : Activity> start(intent: Intent): T =
        @Suppress("UNCHECKED_CAST") (Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get() as T)

    /** Stores the session LoginActivity stores for jane@example.com, for the areas past login (AccountTest logs in through the screen). */
    fun signedIn(password: String = "Secret123") {
        SessionPreferences.saveLoginSession(true, password, "1001", "2001", "jane@example.com", "6f1c2a7e-1d2b-4c3d-9e4f-a1b2c3d4e5f6")
        SessionPreferences.putUserPreference(RuntimeEnvironment.getApplication(), "Jane", "login_user_name")
    }

    /** Shares from [screen]'s menu by email (the share list's first entry); the email the chooser was given. */
    fun shareByEmail(screen: Activity): Intent {
        shadowOf(screen).clickMenuItem(R.id.action_share)
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        list.measure(0, 0); list.layout(0, 0, 1080, 1000)
        list.performItemClick(list.getChildAt(0), 0, 0)
        waitFor("email chooser") { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    /** All texts under [view]. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The showing dialog holding [text] (as title or message). */
    fun dialogShowing(text: String): AlertDialog {
        fun find() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && text in texts(it.window!!.decorView) }
        waitFor("dialog '$text'") { find() != null }
        return find()!!
    }
}
