/*
 * Drives the app's account screens under Robolectric against the local stub servers, and checks
 * both what the screens start or show and what reaches the server's data. Most tests build an
 * activity, type into its fields and click views. They then wait on a condition before asserting
 * on shared preferences, the session, the requests LocalServers recorded, or its data store.
 * Navigation is checked through the shadow's next started activity intent, which tests also pass
 * to start to open the following screen. The shared helpers read the showing dialog's message,
 * bind and click RecyclerView rows, open entries from the settings list, and fill the sign-up form
 * including its birthday picker.
 */
package com.evrovia.allpointsrewards.account

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity
import com.evrovia.allpointsrewards.view.helpScreen.HelpActivity
import com.evrovia.allpointsrewards.view.isMetricPreferred
import com.evrovia.allpointsrewards.view.notificationSettingsActivity.NotificationSettingsActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.registrationScreen.ForgotPasswordActivity
import com.evrovia.allpointsrewards.view.registrationScreen.LoginActivity
import com.evrovia.allpointsrewards.view.registrationScreen.ProfileActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.allpointsrewards.view.registrationScreen.registerWithDashboardIntent
import com.evrovia.giant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServers

/** Jobs 7-15: the register gateway, log in, forgot password, sign up, profile, password, notifications, log out, settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /**
     * A getter rather than a stored value, so each use reads the Robolectric application that is
     * current when it runs.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Yields null when no dialog was shown or the latest one is no longer showing, so a waitFor
     * that compares it with an expected message stays false until that message is on screen.
     */
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun gatewayOffersSignUpLogInAndSkip() {
        // Each click below queues its own started intent, and nextStartedActivity takes them off
        // the queue in order, so each assertion must come right after its click.
        val register = start<RegisterActivity>(app.registerWithDashboardIntent)
        register.findViewById<TextView>(R.id.login_button).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        register.findViewById<TextView>(R.id.sign_up_button).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        register.findViewById<TextView>(R.id.skip_button).performClick()
        assertEquals(MyDashboardScreen::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        // Checked only after all three clicks, so it shows the gateway is finishing by the end,
        // not which click caused it.
        assertTrue(register.isFinishing)
    }

    @Test
    fun logInStoresTheSession() {
        val login = logIn()
        // The login screen finishing is the signal to go on; the session and preference checks
        // below rely on it having happened.
        waitFor("login") { login.isFinishing }
        val prefs = AllPointRewardsApplication.instance.loginSharedPreferences
        assertTrue(SessionPreferences.isLoggedIn())
        assertEquals("jane@example.com", prefs.getString("loggedin_email_id", null))
        // The stored user guid must equal the guid of the first consumer in the stub data, so that
        // is the account the default logIn credentials are expected to match.
        assertEquals(LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject["guid"].asString, SessionPreferences.getUserGuid())
        // Only presence is checked for the user key and consumer id, not their values.
        assertTrue(prefs.getString("loggedin_userkey", null)!!.isNotEmpty())
        assertTrue(prefs.getString("loggedin_consumer_id", null)!!.isNotEmpty())
        assertEquals("Jane", SessionPreferences.getUserPreference(login, "login_user_name", null))
    }

    @Test
    fun wrongPasswordShowsInvalidUserAndEmptyIsRefused() {
        val login = logIn(password = "wrong")
        // A wrong password must end at the invalid-user dialog, with no session stored.
        waitFor("invalid user") { dialogText() == login.getString(R.string.invalid_user) }
        assertFalse(SessionPreferences.isLoggedIn())
        // Request count before two refused attempts; the equal count at the end shows that neither
        // the empty password nor the email without a dot in its domain sent anything.
        val before = LocalServers.requests().size
        login.findViewById<TextView>(R.id.input_password).text = ""
        login.findViewById<TextView>(R.id.sign_in_button).performClick()
        login.findViewById<TextView>(R.id.input_password).text = "Secret123"
        login.findViewById<TextView>(R.id.input_email).text = "jane@example"
        login.findViewById<TextView>(R.id.sign_in_button).performClick()
        assertEquals(before, LocalServers.requests().size)
    }

    @Test
    fun forgotPasswordPostsTheRecovery() {
        // The forgot-password screen is reached through the intent the login screen starts, not
        // launched directly.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.input_email).text = "jane@example.com"
        login.findViewById<TextView>(R.id.forgot_password).performClick()
        val forgot = start<ForgotPasswordActivity>(shadowOf(login).nextStartedActivity)
        val email = forgot.findViewById<TextView>(R.id.input_email)
        // An address with no at sign must be refused on the device, so no RecoverPassword request
        // is recorded yet.
        email.text = "jane.example.com"
        forgot.findViewById<TextView>(R.id.forgotPasswordButton).performClick()
        assertEquals(null, LocalServers.lastRequest("common/RecoverPassword"))
        email.text = "jane@example.com"
        forgot.findViewById<TextView>(R.id.forgotPasswordButton).performClick()
        // The confirmation dialog must contain the typed email, and the recorded request body must
        // contain it too.
        waitFor("recovery") { dialogText()?.contains("jane@example.com") == true }
        assertTrue(LocalServers.lastRequest("common/RecoverPassword")!!.body.contains("jane@example.com"))
    }

    /** Binds the list's row showing [text] (as the user scrolls to it) and taps it. */
    private fun tapRow(list: RecyclerView, text: String) {
        // Uses the adapter directly instead of the laid-out children, so rows that were never
        // scrolled into view are still found.
        val adapter = list.adapter!!
        for (i in 0 until adapter.itemCount) {
            // A fresh detached holder is created and bound for each position, so the click below
            // only reaches listeners that binding attaches to the row's views.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // Looks in both a text and a title view, since rows may carry their label in either;
            // mapNotNull drops rows that have neither view.
            val texts = listOf(R.id.text, R.id.title).mapNotNull { holder.itemView.findViewById<TextView>(it)?.text?.toString() }
            // The empty let turns performClick's Boolean into Unit so it can be returned from this
            // Unit function; the first exact match wins.
            if (text in texts) return holder.itemView.findViewById<View>(R.id.container).performClick().let { }
        }
        // Reached only when no bound row shows exactly this text.
        throw AssertionError("no row $text")
    }

    /**
     * Builds a new settings screen on each call, taps the labelled row and returns the intent that
     * tap started, for the caller to check or pass to start.
     */
    private fun settingsOpen(row: String): Intent {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tapRow(settings.findViewById(R.id.settings), row)
        return shadowOf(settings).nextStartedActivity
    }

    /**
     * Sets each TextView's text in argument order; an id that is not in the activity's layout
     * makes findViewById return null and the assignment fails.
     */
    private fun type(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<TextView>(id).text = text }

    /**
     * Depth-first search that returns the first DatePicker in the view tree; a view that is
     * neither a picker nor a group yields null, as does a group with none inside.
     */
    private fun firstPicker(view: View): android.widget.DatePicker? = view as? android.widget.DatePicker
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstPicker(group.getChildAt(it)) } }

    private fun fillSignUp(profile: Activity, email: String) {
        type(profile, R.id.input_first_name to "Sam", R.id.input_last_name to "Lee", R.id.input_email to email,
            R.id.input_password to "Secret789", R.id.input_mobile to "4125550199", R.id.input_address to "3 Oak Lane", R.id.input_zip to "15202")
        profile.findViewById<View>(R.id.restriction_alcohol).performClick()
        profile.findViewById<View>(R.id.alert_email).performClick()
        profile.findViewById<View>(R.id.input_birthday).performClick()
        // Idling the main looper runs the work the birthday click posted, so the date dialog
        // exists before getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // DatePicker months start at zero, so (1995, 5, 20) is 20 June 1995, which is why the
        // sign-up test expects a birthDate starting with 1995-06-20.
        firstPicker(picker.window!!.decorView)!!.updateDate(1995, 5, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles again so the positive button's handling has finished before the caller submits the
        // form.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun signUpCreatesTheConsumerAfterTheMxCheck() {
        // Goes through the gateway, unlike the next test, so the profile screen gets the intent
        // the sign-up button builds.
        val register = start<RegisterActivity>(app.registerWithDashboardIntent)
        register.findViewById<View>(R.id.sign_up_button).performClick()
        val profile = start<ProfileActivity>(shadowOf(register).nextStartedActivity)
        // This domain is expected to pass the MX check named in the test, while the next test uses
        // a domain expected to fail it.
        fillSignUp(profile, "sam@mail.example")
        profile.findViewById<View>(R.id.profile_submit_button).performClick()
        waitFor("sign-up") { profile.isFinishing }
        assertNull(shadowOf(profile).nextStartedActivity) // the register screen opens the next one
        // Parses the body of the last request to /consumers; the name and birth date are read from
        // the JSON that was sent.
        val body = LocalServers.lastRequest("/consumers")!!.json()
        assertEquals("Sam", body["firstName"].asString)
        assertTrue(body["birthDate"].asString.startsWith("1995-06-20"))
        assertEquals("sam@mail.example", AllPointRewardsApplication.instance.loginSharedPreferences.getString("loggedin_email_id", null))
        assertTrue(SessionPreferences.isLoggedIn())
    }

    @Test
    fun signUpRefusesADomainWithoutMx() {
        // Opened directly with the ProfileKey extra set to SignUp, without going through the
        // gateway.
        val profile = start<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("ProfileKey", "SignUp"))
        fillSignUp(profile, "sam@nomail.example")
        profile.findViewById<View>(R.id.profile_submit_button).performClick()
        val layout = profile.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_email)
        // The refusal shows as an error on the email layout, and no consumer with that email may
        // appear in the stub data afterwards.
        waitFor("mx refusal") { layout.error != null }
        assertNull(LocalServers.data().getAsJsonArray("consumers").firstOrNull { it.asJsonObject["email"].asString == "sam@nomail.example" })
    }


    @Test
    fun changePasswordUpdatesServerAndStoredPassword() {
        loggedIn("john@example.com", "Secret456")
        val change = start<ChangePasswordActivity>(settingsOpen(app.getString(R.string.change_password)))
        change.findViewById<View>(R.id.change_password_button).performClick()
        // The first click runs with both password fields still empty, so no request ending in
        // /password may be recorded.
        assertEquals(0, LocalServers.requests().count { it.path.endsWith("/password") })
        type(change, R.id.input_current_password to "Secret456", R.id.input_new_password to "Secret457")
        change.findViewById<View>(R.id.change_password_button).performClick()
        waitFor("changed") { dialogText() == app.getString(R.string.your_password_has_been_changed) }
        assertEquals("Secret457", AllPointRewardsApplication.instance.loginSharedPreferences.getString("loggedin_password", null))
        // The account logged in here is consumers[1] in the stub data; the new password must be
        // both stored locally and saved on the server.
        assertEquals("Secret457", LocalServers.data().getAsJsonArray("consumers")[1].asJsonObject["password"].asString)
    }

    @Test
    fun notificationSettingsLoadAndSave() {
        loggedIn()
        val intent = settingsOpen(app.getString(R.string.notifications))
        // Built through a controller rather than start, because the test later pauses and stops
        // this same instance.
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.settings)
        waitFor("settings") { list.adapter != null }
        tapRow(list, app.getString(R.string.text_message))
        // Pausing and stopping is what is expected to save the settings; the wait then looks for a
        // PUT to notificationsettings.
        controller.pause().stop()
        waitFor("saved") { LocalServers.lastRequest("notificationsettings")?.method == "PUT" }
        // Looks up the first consumer's Text Message alert setting, whose status must be true
        // after the one tap.
        val text = LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject.getAsJsonArray("alertSettings")
            .first { it.asJsonObject["title"].asString == "Text Message" }
        assertTrue(text.asJsonObject["status"].asBoolean)
    }

    @Test
    fun logOutClearsTheSession() {
        loggedIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The log-out row's label is the log-out text, a space and the logged-in email.
        tapRow(settings.findViewById(R.id.settings), app.getString(R.string.log_out_as) + " jane@example.com")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirm click the AppLogOut request must arrive; the session is then cleared
        // and the dashboard is started.
        waitFor("logout") { LocalServers.lastRequest("AppLogOut") != null }
        assertFalse(SessionPreferences.isLoggedIn())
        assertEquals(MyDashboardScreen::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsEntriesOpenTheirScreensAndSwitchTheDistanceUnit() {
        // Runs before loggedIn: while logged out, the settings list offers the sign-up-or-log-in
        // row, which leads to RegisterActivity.
        assertEquals(RegisterActivity::class.java.name, settingsOpen(app.getString(R.string.sign_up_or_log_in)).component!!.className)
        loggedIn()
        assertEquals(ChangePasswordActivity::class.java.name, settingsOpen(app.getString(R.string.change_password)).component!!.className)
        assertEquals(RewardsAccountActivity::class.java.name, settingsOpen(app.getString(R.string.rewards_account)).component!!.className)
        assertEquals(HelpActivity::class.java.name, settingsOpen(app.getString(R.string.help)).component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tapRow(settings.findViewById(R.id.settings), app.getString(R.string.distance_unit))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the list item at position 1; the final assertion expects that choice to make
        // metric units preferred.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the positive button's effect is applied before isMetricPreferred is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(settings.isMetricPreferred())
    }

    @Test
    fun editProfileLoadsAndSavesTheConsumer() {
        loggedIn()
        val profile = start<ProfileActivity>(settingsOpen(app.getString(R.string.profile)))
        val first = profile.findViewById<TextView>(R.id.input_first_name)
        // Waits until the loaded first name is shown, so the form holds the server's data before
        // anything is edited.
        waitFor("profile") { first.text.toString() == "Jane" }
        // The birthday must be shown as short month name, day and year.
        assertEquals("Apr 12, 1990", profile.findViewById<TextView>(R.id.input_birthday).text.toString())
        type(profile, R.id.input_mobile to "4125550777")
        profile.findViewById<View>(R.id.profile_submit_button).performClick()
        // Passes an explicit 30_000 limit to waitFor, unlike the other calls in this file.
        waitFor("saved", 30_000) { dialogText() == app.getString(R.string.your_profile_has_been_updated) }
        // The last request to the user's own guid path must be a PUT, so the profile is saved to
        // that consumer's resource.
        assertEquals("PUT", LocalServers.lastRequest(SessionPreferences.getUserGuid()!!)!!.method)
        assertEquals("4125550777", LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject["cellNumber"].asString)
    }
}
