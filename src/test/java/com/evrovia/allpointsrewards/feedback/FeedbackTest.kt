/*
 * Robolectric tests of sending feedback, the dialog helper of the connectivity package, the
 * sidebar links with their web views, and the help and legal pages. settingsRow opens Settings,
 * finds a row by its visible title and returns the intent the row started, which start<...>() then
 * turns into the target screen. webView waits until a page's WebView reports the expected URL as
 * loaded. The tall screen set in @Config lets rows low in the settings list be laid out, so the
 * text search can find them.
 */
package com.evrovia.allpointsrewards.feedback

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.config.SidebarLink
import com.evrovia.allpointsrewards.core.config.SidebarLinks
import com.evrovia.allpointsrewards.core.config.privacyPolicyUrl
import com.evrovia.allpointsrewards.core.config.setSidebarLinks
import com.evrovia.allpointsrewards.core.config.termsAndConditionsUrl
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.connectivity.currentDialog
import com.evrovia.allpointsrewards.view.connectivity.showDialog
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.helpScreen.HelpActivity
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewLandscapeActivity
import com.evrovia.giant.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServers

/** Jobs 44 (send feedback), 49 (sidebar links and web views) and the help and legal pages of 15. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class FeedbackTest : ServerTest() {

    /** Taps the Settings row titled [title] and returns what it started. */
    private fun settingsRow(title: String): Intent {
        // visible() attaches the activity to a window, so its list lays out rows before the
        // search.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A depth-first search for the first TextView whose text equals the title exactly; it
        // returns null when there is none.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == title) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        var row = find(settings.findViewById(R.id.settings))!!
        // The title text is not the clickable part; walking up the parents reaches the row that
        // handles the tap.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        return shadowOf(settings).nextStartedActivity
    }

    private fun webView(activity: Activity, url: String): WebView {
        val view = activity.findViewById<WebView>(R.id.web_view)
        // Compares the shadow's last loaded URL exactly, so a page that redirects or is wrapped
        // must be given in its final form.
        waitFor("page $url") { shadowOf(view).lastLoadedUrl == url }
        return view
    }

    @Test
    fun validFeedbackIsPostedAndThanked() {
        signedIn()
        val screen = start<FeedbackActivity>(settingsRow("Send Us Feedback"))
        // The spinner position becomes the subject option id; the expected body below holds "2".
        screen.findViewById<Spinner>(R.id.subjectSpinner).setSelection(2)
        screen.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        screen.findViewById<EditText>(R.id.commentsEditText).setText("Great app, thanks!")
        screen.findViewById<View>(R.id.submitButton).performClick()

        dialogShowing("Thank you for your feedback, Jane!").dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        val body = LocalServers.lastRequest("SendConsumerFeedback").json()
        assertEquals("App", body.get("FeedbackFormType").asString)
        // Question 3 carries the comment and the subject option 2; question 1 carries the rating 4
        // as its option, with an empty comment.
        assertEquals("""[{"Comments":"Great app, thanks!","OptionIds":"2","QuestionId":"3"},{"Comments":"","OptionIds":"4","QuestionId":"1"}]""",
            body.get("FeedbackQuestionAnswers").toString())
    }

    @Test
    fun feedbackWithoutSubjectOrWithABadCommentIsRefused() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        LocalServers.clearRequests()
        screen.findViewById<View>(R.id.submitButton).performClick()
        // Submitting with no subject picked shows the validation message; its button is pressed to
        // close it.
        dialogShowing(screen.getString(R.string.feedback_validation_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.findViewById<Spinner>(R.id.subjectSpinner).setSelection(1)
        // A subject is picked now, but the braces make the comment invalid, so a different message
        // is shown.
        screen.findViewById<EditText>(R.id.commentsEditText).setText("Price {was} wrong")
        screen.findViewById<View>(R.id.submitButton).performClick()
        dialogShowing(screen.getString(R.string.invalid_feedback_message))
        // Neither attempt sent any feedback.
        assertEquals(null, LocalServers.lastRequest("SendConsumerFeedback"))
    }

    @Test
    fun cancellingTheNoConnectionDialogSendsNoFeedbackAndShowsNoError() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // No active network, so submitting shows the no-connection dialog instead of posting.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        LocalServers.clearRequests()
        screen.findViewById<Spinner>(R.id.subjectSpinner).setSelection(1)
        screen.findViewById<View>(R.id.submitButton).performClick()
        dialogShowing(screen.getString(R.string.no_internet_connectivity)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The sleep and the second idle give any delayed or background work time to post results,
        // so the checks below would see them.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, LocalServers.lastRequest("SendConsumerFeedback"))
        // No dialog showing with any text: cancelling left no error behind.
        assertEquals(emptyList<String>(), ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) })
    }

    @Test
    fun aDialogTheWindowRefusesStillRunsItsDismissCallback() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // A builder whose show() throws what a window that is gone throws.
        val refused = object : AlertDialog.Builder(screen) {
            override fun show(): AlertDialog = throw WindowManager.BadTokenException("the window is gone")
        }
        var dismissed = false
        // Even when showing fails, showDialog calls the dismiss callback and leaves no dialog
        // recorded as current.
        showDialog(refused, { dismissed = true })
        assertTrue(dismissed)
        assertEquals(null, currentDialog)
    }

    @Test
    fun sidebarLinksOpenAsConfiguredAndWebViewsLoadTheServedPages() {
        SessionPreferences.setAppInformationShown(true, RuntimeEnvironment.getApplication())
        // Three links, one of each type: "internal", "internalLandscape" and "external", in the
        // first three link slots.
        setSidebarLinks(SidebarLinks(listOf(SidebarLink("Store hours", "https://www.example.com/store-hours", "internal"),
            SidebarLink("Weekly ad", "https://www.example.com/weekly-ad", "internalLandscape"),
            SidebarLink("Recipes", "https://recipes.example/", "external"))))
        val dashboard = Robolectric.buildActivity(MyDashboardScreen::class.java).setup().get()
        val menu = dashboard.findViewById<NavigationView>(R.id.nav_view).menu
        // Each action's started intent is taken at once, so started[i] matches link i.
        val started = listOf(R.id.nav_url_0, R.id.nav_url_1, R.id.nav_url_2).map {
            menu.performIdentifierAction(it, 0)
            shadowOf(dashboard).nextStartedActivity
        }
        assertEquals(WebViewLandscapeActivity::class.java.name, started[1].component!!.className)
        // An "external" link becomes a view intent for its URL, so another app opens it.
        assertEquals(Intent.ACTION_VIEW, started[2].action)
        assertEquals("https://recipes.example/", started[2].dataString)

        webView(start<WebViewActivity>(started[0]), "https://www.example.com/store-hours")
        // The page load reaches the stub server, which records the host the request was aimed at.
        assertEquals("www.example.com", LocalServers.lastRequest("store-hours").originalHost)
        // The landscape screen loads a viewer URL that holds the link percent-encoded in its url
        // parameter.
        webView(start<WebViewLandscapeActivity>(started[1]),
            "https://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fwww.example.com%2Fweekly-ad")
    }

    @Test
    fun helpTermsAndPrivacyOpenTheirPages() {
        // Set before the settings rows are tapped, so the legal rows use these URLs.
        termsAndConditionsUrl = "https://www.example.com/terms"
        privacyPolicyUrl = "https://www.example.com/privacy"
        val help = start<HelpActivity>(settingsRow("Help"))
        // The help page's URL carries the retailer id "12" as a query parameter.
        assertEquals("https://www.loyalty-service.example/help?retailer=12", shadowOf(help.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        for ((row, url) in listOf("Terms of Use" to "https://www.example.com/terms", "Privacy Policy" to "https://www.example.com/privacy")) {
            val intent = settingsRow(row)
            // Each legal row passes its URL as "webUrl", and the web view screen then loads it.
            assertEquals(url, intent.getStringExtra("webUrl"))
            webView(start<WebViewActivity>(intent), url)
        }
    }
}
