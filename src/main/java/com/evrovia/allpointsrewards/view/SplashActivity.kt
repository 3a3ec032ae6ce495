/*
 * Acts as a launch screen with no layout of its own. On creation it picks the next screen from a
 * stored session flag, starts that screen and finishes itself, then calls checkRootAndExit.
 * Starting and finishing both happen in onCreate, so this activity is never shown for long.
 */
package com.evrovia.allpointsrewards.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.onboardingScreen.OnboardingActivity
import com.evrovia.giant.R

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the app information has already been shown, the app goes straight to the dashboard;
        // otherwise onboarding comes first.
        if (SessionPreferences.isAppInformationShown(this)) {
            openDashboard()
        } else {
            openOnboarding()
        }
        checkRootAndExit()

    }

    private fun openDashboard() {
        // CLEAR_TASK together with NEW_TASK makes the dashboard the only activity in a fresh task,
        // so Back leaves the app instead of returning here.
        val intent = Intent(this, MyDashboardScreen::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
        // With zero for both animations the switch happens at once.
        overridePendingTransition(0, 0)
    }

    private fun openOnboarding() {
        // Unlike the dashboard, onboarding starts in the current task with no flags and fades in
        // and out.
        val onboardingIntent = Intent(this, OnboardingActivity::class.java)

        startActivity(onboardingIntent)
        finish()
        overridePendingTransition(R.anim.fade_activity_in, R.anim.fade_activity_out)
    }
}
