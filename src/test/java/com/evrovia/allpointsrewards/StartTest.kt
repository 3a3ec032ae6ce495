/*
 * Checks the app's first moments under Robolectric. It verifies that the manifest's Application is
 * the one AllPointRewardsApplication.instance holds, and that SplashActivity picks onboarding or
 * the dashboard from SessionPreferences' app-information flag. It also checks that the onboarding
 * button walks through the titles and then hands off to registration. Each test builds its
 * activities directly and reads the intents they start through their shadows.
 */
package com.evrovia.allpointsrewards

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.SplashActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.onboardingScreen.OnboardingActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.giant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.Button
import android.widget.TextView

/** Jobs 1-3: the Application's start, Splash's choice and the onboarding slides. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun applicationFromTheManifestStartsWhole() {
        val app = RuntimeEnvironment.getApplication() as AllPointRewardsApplication
        assertSame(app, AllPointRewardsApplication.instance)
        assertEquals("Android", app.getString(R.string.OS))
    }

    @Test
    fun splashOpensOnboardingFirstThenTheDashboard() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // Splash only routes: it finishes after starting the next screen.
        assertTrue(first.isFinishing)

        // Marking the app information as shown changes a second Splash's choice to the dashboard.
        SessionPreferences.setAppInformationShown(true, first)
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MyDashboardScreen::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun onboardingSlidesGoOnToRegistrationWithTheDashboardOnSkip() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val titles = activity.resources.getStringArray(R.array.onboarding_titles)
        val message = activity.findViewById<TextView>(R.id.message)
        val button = activity.findViewById<Button>(R.id.button)
        // Only the first title is formatted with the program name; the last title is compared as
        // it is.
        assertEquals(String.format(titles[0], activity.getString(R.string.program_name)), message.text.toString())
        // With n titles, n - 1 clicks reach the last one, so 4 titles take 3 clicks, and the next
        // click leaves the slides.
        repeat(titles.size - 1) { button.performClick() }
        assertEquals(titles.last(), message.text.toString())
        button.performClick()

        val register = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        // Registration is started with the dashboard intent as EXTRA_INTENT and with
        // skipStartsNextIntent set. Leaving the slides also marks the app information as shown.
        val next = register.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(MyDashboardScreen::class.java.name, next.component!!.className)
        assertTrue(register.getBooleanExtra("skipStartsNextIntent", false))
        assertTrue(SessionPreferences.isAppInformationShown(activity))
        assertTrue(activity.isFinishing)
    }
}
