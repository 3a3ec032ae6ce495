package com.evrovia.allpointsrewards.view.onboardingScreen

import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.resourceIds
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.registerWithDashboardIntent
import com.evrovia.allpointsrewards.view.zip3
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.activity_onboarding.*

/**
 * Onboarding slide show.
 *
 * Opens the registration screen once the user has moved past the last slide.
 *
 */
internal class OnboardingActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    // Used as the log tag when Play Services is unavailable.
    private val tag = javaClass.simpleName
    // Assigned in onCreate before showSlideText(0) reads it. Reading it any earlier throws.
    private lateinit var slidesAdapter: OnboardingSlideAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // The slides are built once. The click handler compares against this list's size to detect
        // the last slide.
        val slides = buildSlides()
        slidesAdapter = OnboardingSlideAdapter(slides)
        view_pager.addOnPageChangeListener(this)
        view_pager.setAdapter(slidesAdapter)

        // Add support for circle indicator
        val indicator = circle_page_indicator
        indicator.setViewPager(view_pager)
        indicator.setRadius(resources.getDimension(R.dimen.onboarding_circle_indicator_radius))
        indicator.setPageColor(ContextCompat.getColor(this, R.color.onboarding_circle_indicator_page_color))

        // The first slide's text and button are set directly here. Later slides are set through
        // onPageSelected(position).
        showSlideText(0)
        
        button.setOnClickListener {
            // The target is one past the current page. For example, with 3 slides on index 2,
            // index becomes 3, which equals slides.size and ends onboarding.
            val index = view_pager.currentItem + 1
            view_pager.currentItem = index
            if (index >= slides.size) {
                // The shown flag is stored before the registration screen replaces this one.
                SessionPreferences.setAppInformationShown(true, this)
                AllPointRewardsApplication.instance
                    .firebaseAnalytics.logEvent("tutorial_complete", null)
                startRegistrationScreen()
            }
        }
        checkPlayServices()

        // Track onboarding view
        MixpanelEvent.OnboardingViewed.send()
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("tutorial_begin", null)
    }

    // Keeps the message and button text in step with the given page.
    override fun onPageSelected(position: Int) {
        showSlideText(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Do nothing
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Do nothing
    }

    /**
     * Display slide text and button for a specific slide.
     *
     * @param slide Index of slide text and button to display.
     */
    private fun showSlideText(slide: Int) {
        var text = slidesAdapter.getPageTitle(slide)
        val messageView = message
        // Only the first slide's text is a format string that takes the program name. Other slides
        // are shown as they are.
        if (slide == 0) {
            text = String.format(text.toString(), getString(R.string.program_name))
        }
        messageView.text = text
        button.text = slidesAdapter.getButtonText(slide)
    }

    /**
     * Zip image resource IDs, slide texts, and button texts into a triple list.
     * The index of all three arrays must align with the target position.
     */
    private fun buildSlides(): List<Triple<Int, String, String>> {
        val imageTypedArray = resources.obtainTypedArray(R.array.onboarding_images)
        val imageIds = imageTypedArray.resourceIds
        val slideTexts = resources.getStringArray(R.array.onboarding_titles)
        val slideButtonTexts = resources.getStringArray(R.array.onboarding_button_texts)

        return imageIds.zip3(slideTexts, slideButtonTexts)
    }

    /**
     * Start registration screen and finish the current screen
     */
    private fun startRegistrationScreen() {
        startActivity(registerWithDashboardIntent)
        finish()
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't and the error is resolvable, display the error dialog provided by Google Play Services.
     */
    private fun checkPlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(applicationContext)
        // Nothing is logged or shown when the services are present.
        if (resultCode == ConnectionResult.SUCCESS) {
            // Already available
            return
        }
        Log.e(tag, "Google Play Services not available: ${apiAvailability.getErrorString(resultCode)}")
        // The dialog is offered only when apiAvailability.isUserResolvableError(resultCode) is true. Otherwise only
        // the log entry remains.
        if (apiAvailability.isUserResolvableError(resultCode)) {
            val errorDialog = apiAvailability.getErrorDialog(this, resultCode, 1)
            // The returned dialog may be null, and then nothing is shown.
            errorDialog?.show()
        }
    }
}
