/*
 * Robolectric tests of the dashboard against the LocalServers stub: each test sets session,
 * location, config or stub data first, then opens a screen and checks its views, the intents it
 * starts and the requests LocalServers recorded. The dashboard() helper goes through the splash
 * screen and reuses the intent the splash starts, so the dashboard gets whatever that intent
 * carries. click() and explicit main-looper idles drain posted work before the assertions read
 * results. The stub data is shared state: the last test changes quitApp and retailerId and sets
 * retailerId back to "12" at its end, the value another test here expects in
 * GetDashBoardInformation.
 */
package com.evrovia.allpointsrewards.dashboard

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.SidebarLink
import com.evrovia.allpointsrewards.core.config.SidebarLinks
import com.evrovia.allpointsrewards.core.config.Toggle
import com.evrovia.allpointsrewards.core.config.payAtPumpFeature
import com.evrovia.allpointsrewards.core.config.setFeatureToggle
import com.evrovia.allpointsrewards.core.config.setSidebarLinks
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.view.SplashActivity
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.DealsFragmentActivity
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServers
import java.io.IOException
import javax.net.ssl.SSLPeerUnverifiedException

/** Jobs 4, 5, 6, 45, 60: the dashboard, its notifications, drawer and tiles, the feedback prompt, errors. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : ServerTest() {
    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Splash, with the onboarding seen, opens the dashboard. */
    private fun dashboard(): MyDashboardScreen {
        SessionPreferences.setAppInformationShown(true, app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // nextStartedActivity takes the splash's started intent off the shadow's queue; building
        // the dashboard from it keeps any extras the splash added.
        return Robolectric.buildActivity(MyDashboardScreen::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * Works for any dialog button constant (positive, negative, neutral).
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // The click's listeners may post their work, so the main looper is drained before the
        // caller checks dialogs or started activities.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Reads the label of every child of featureItems in order, so a comparison also checks the
     * tiles' order.
     */
    private fun tiles(screen: MyDashboardScreen) = screen.findViewById<ViewGroup>(R.id.featureItems).let { row ->
        (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
    }



    @Test
    fun notificationsListOpenAndDelete() {
        signedIn()
        // Set before the dashboard is built, so the notifications it loads are those of this
        // place.
        at(40.441, -79.995)
        val screen = dashboard()
        val list = screen.findViewById<LinearLayout>(R.id.notification_linearLayout)
        // A lambda rather than a list, so each call re-reads the rows and sees deletions.
        val titles = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notificationTitleTV).text.toString() } }
        // Notifications arrive asynchronously; the assertion below runs only once all three rows
        // exist.
        waitFor("notifications") { list.childCount == 3 }
        assertEquals(listOf("New this week", "You earned a reward", "Welcome to Corner Market Millbrook"), titles())

        // Tapping a notification row starts the deal detail screen, with the deal id from the
        // notification data as the "dealId" extra.
        list.getChildAt(0).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(DealDetailScreen::class.java.name, opened.component!!.className)
        assertEquals("201", opened.getStringExtra("dealId"))

        // The row is removed from the list at once (the next line checks without waiting), while
        // the DeleteNotification request is sent later, hence the wait after it.
        list.getChildAt(1).findViewById<View>(R.id.delete).performClick()
        assertEquals(listOf("New this week", "Welcome to Corner Market Millbrook"), titles())
        waitFor("delete") { LocalServers.lastRequest("DeleteNotification") != null }
        assertEquals("N2", LocalServers.lastRequest("DeleteNotification").json().get("InAppNotificationId").asString)
        // Checks the server side: the stub records the id in the first consumer's
        // deletedNotifications.
        assertTrue(LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject.getAsJsonArray("deletedNotifications").toString().contains("N2"))
    }

    @Test
    fun drawerAndTilesFollowTogglesAndSidebarLinks() {
        signedIn()
        // Toggles and links are set before the dashboard is created, so its first drawer and tile
        // build uses them. With Mobile ID on and Check In off, the expected tiles are Rewards,
        // Deals, Places, Mobile ID.
        setFeatureToggle(Feature.MobileId, Toggle.On)
        setFeatureToggle(Feature.CheckIn, Toggle.Off)
        payAtPumpFeature = true
        setSidebarLinks(SidebarLinks(listOf(SidebarLink("Store hours", "https://www.example.com/store-hours", "internal"))))
        val screen = dashboard()
        assertEquals(listOf("Rewards", "Deals", "Places", "Mobile ID"), tiles(screen))
        val menu = screen.findViewById<NavigationView>(R.id.nav_view).menu
        // payAtPumpFeature = true shows the Mobile Pay drawer item.
        assertTrue(menu.findItem(R.id.nav_mobile_pay).isVisible)
        assertEquals("Store hours", menu.findItem(R.id.nav_url_0).title.toString())
        // Only one sidebar link is configured, so the second link slot stays hidden.
        assertFalse(menu.findItem(R.id.nav_url_1).isVisible)

        // Runs the drawer item's action as if it were tapped; an "internal" link opens
        // WebViewActivity with the URL in "webUrl".
        menu.performIdentifierAction(R.id.nav_url_0, 0)
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://www.example.com/store-hours", web.getStringExtra("webUrl"))
        // Child 1 is the Deals tile, by the order asserted above.
        screen.findViewById<ViewGroup>(R.id.featureItems).getChildAt(1).performClick()
        assertEquals(DealsFragmentActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        setFeatureToggle(Feature.CheckIn, Toggle.On)
        // Changing the toggle on a screen that already exists rebuilds the tile row. The expected
        // row is Rewards, Deals, Mobile ID, Check In, with no Places tile.
        waitFor("tiles rebuilt") { tiles(screen) == listOf("Rewards", "Deals", "Mobile ID", "Check In") }
    }

    @Test
    fun feedbackPromptAfterCountedViewsLeadsToFeedback() {
        // Twelve increments of 1 are made before the dashboard opens; with this count, opening the
        // dashboard shows the "enjoying the app" dialog.
        repeat(12) { FeedbackPrompt.incrementCounter(1) }
        val screen = dashboard()
        val enjoying = dialogShowing(screen.getString(R.string.enjoying_the_string_app, screen.getString(R.string.app_name)))
        // Answering no on the first dialog leads to the second; its positive button opens
        // FeedbackActivity and stores userLeftFeedback = true.
        enjoying.click(DialogInterface.BUTTON_NEGATIVE)
        dialogShowing(screen.getString(R.string.negative_dialog_message)).click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication.instance.defaultSharedPreferences.getBoolean("userLeftFeedback", false))
    }

    @Test
    fun unauthorizedAnswerClearsTheSessionAndSslFailureOffersTheUpdate() {
        // With this password the stub's answers make the account screen show the re-authentication
        // dialog.
        signedIn(password = "Expired1")
        val account = Robolectric.buildActivity(RewardsAccountActivity::class.java).setup().get()
        val dialog = dialogShowing(account.getString(R.string.re_authentication_message))
        // The session is already cleared while the dialog is still showing.
        assertFalse(SessionPreferences.isLoggedIn())
        dialog.dismiss()
        // Dismissing only posts the dismiss listener; the idle lets it run and start the
        // dashboard.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MyDashboardScreen::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)

        // buildErrorHandler returns a function taking the failure. Here the SSL error is only the
        // cause inside an IOException, and the handler still shows the insecure-connection dialog.
        account.buildErrorHandler()(IOException(SSLPeerUnverifiedException("peer not verified")))
        val ssl = dialogShowing(account.getString(R.string.insecure_connection_description))
        // The neutral button starts a view intent for market_url.
        ssl.click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(account.getString(R.string.market_url), shadowOf(account).nextStartedActivity.dataString)
    }

    @Test
    fun dashboardPostsLaunchAndShowsGreetingAndEarnedRewards() {
        signedIn()
        val screen = dashboard()
        waitFor("app launch") { LocalServers.lastRequest("AppLaunch") != null }
        val counter = screen.findViewById<ViewGroup>(R.id.featureItems).getChildAt(0).findViewById<TextView>(R.id.counter)
        // The first tile's counter shows the number of earned rewards from the dashboard answer:
        // "1" in the stub data.
        waitFor("earned count") { counter.text.toString() == "1" }
        // "12" is the retailerId in the stub data; the last test sets it back to this value.
        assertEquals("12", LocalServers.lastRequest("GetDashBoardInformation").json().get("AppRetailerId").asString)
        assertEquals(screen.getString(R.string.hi_comma_string, "Jane"), screen.findViewById<TextView>(R.id.textView_profileName).text.toString())
    }

    @Test
    fun quitAppAnswerForcesTheUpdateAndAnErrorAnswerShowsItsDialog() {
        // Changed in the stub data before the dashboard opens, so the launch answer asks the app
        // to quit. The dialog text is the answer's messageToUser.
        LocalServers.data().getAsJsonObject("app").addProperty("quitApp", true)
        val screen = dashboard()
        val dialog = dialogShowing(LocalServers.data().getAsJsonObject("app").get("messageToUser").asString)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(screen.getString(R.string.market_url), shadowOf(screen).nextStartedActivity.dataString)
        // After the positive button the screen opens the store listing and finishes itself.
        assertTrue(screen.isFinishing)

        LocalServers.data().getAsJsonObject("app").addProperty("quitApp", false)
        // An unknown retailer id makes the stub answer with an error, whose message is expected in
        // a dialog.
        LocalServers.data().addProperty("retailerId", "99")
        dashboard()
        dialogShowing("Unknown retailer")
        // Puts back the retailer id that other tests expect.
        LocalServers.data().addProperty("retailerId", "12")
    }
}
