/*
 * Hosts the registration screen: it sets up the toolbar, logs a select-content analytics event for
 * the registration key, runs the root check on every start, and passes results from its child
 * screen back to its own caller. A child result is forwarded only when it is not a back press.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.view.checkRootAndExit
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.activityKey
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R

class RegisterActivity : AppCompatActivity(), MenuHost {

    override lateinit var toolbarMixin: ToolbarHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_activity)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar(this) {
            // showSkipKey defaults to true, so the up arrow appears only when the caller sets it
            // to false.
            setDisplayHomeAsUpEnabled(!intent.getBooleanExtra("showSkipKey", true))
            title = getString(R.string.app_name)
        }
        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.registrationKey)
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onStart() {
        super.onStart()
        checkRootAndExit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for activityKey are handled; a BackPressed result leaves this screen open.
        if ((requestCode == activityKey) &&
                (resultCode != RegisterResult.BackPressed.ordinal)) {
            val startingIntent = intent.extras?.get(Intent.EXTRA_INTENT)
            // Passes on the caller's follow-up intent, stored under EXTRA_INTENT, together with
            // the child's result code and data.
            finishWithResult((startingIntent as? Intent), resultCode, data)
            // Zero animations make this screen close with no transition.
            overridePendingTransition(0, 0)
        }
    }
}
