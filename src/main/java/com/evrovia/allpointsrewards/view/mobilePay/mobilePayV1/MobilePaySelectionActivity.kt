/*
 * Shows the mobile pay menu: a feature logo loaded with Picasso, plus buttons to pay at the pump,
 * pay in store, view receipts or open an info page. onCreate sets the content view and creates
 * toolbarMixin before setupToolbar and the view lookups run. The pump and store buttons are made
 * visible only when their config flags are set, but their click listeners are attached either way.
 * Pay and receipt clicks build an Intent for the target screen and pass it to
 * handleNotificationIntent, which starts it directly or wraps it in a registration intent
 * depending on login state.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.core.config.featureLogo
import com.evrovia.allpointsrewards.core.config.isPayAtPumpEnabled
import com.evrovia.allpointsrewards.core.config.isPayInStoreEnabled
import com.evrovia.allpointsrewards.core.config.learnMoreLink
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity.Companion.Location
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class MobilePaySelectionActivity : BaseActivity(), MenuHost {

    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarHolder

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MobilePaySelectionActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_pay)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar()

        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        Picasso.get().load(featureLogo.nullIfBlank()).into(findViewById<AspectRatioImageView>(ViewIds.logo))

        // Only VISIBLE is ever set here, so when the flag is false the button keeps whatever
        // visibility the layout gives it.
        if(isPayAtPumpEnabled){
            findViewById<Button>(ViewIds.payAtPump).visibility = View.VISIBLE
        }
        findViewById<Button>(ViewIds.payAtPump).setOnClickListener {
            handleNotificationIntent(
                PayActivity.newIntent(this, Location.PUMP)
            )
        }

        if(isPayInStoreEnabled){
            findViewById<Button>(ViewIds.payInStore).visibility = View.VISIBLE
        }
        findViewById<Button>(ViewIds.payInStore).setOnClickListener {
            handleNotificationIntent(
                PayActivity.newIntent(this, Location.STORE)
            )
        }

        findViewById<Button>(ViewIds.viewReceipts).setOnClickListener {
            handleNotificationIntent(
                ReceiptsActivity.newIntent(this)
            )
        }

        findViewById<Button>(ViewIds.learnMore).setOnClickListener {
            // When learnMoreLink is null, an empty URL string is passed on instead.
            WebViewActivity.startWithUrl(this, learnMoreLink ?: "")
        }
    }

    // Logged-in users go straight to the target screen; others are sent through registration first.
    private fun handleNotificationIntent(intent: Intent) {
        if (SessionPreferences.isLoggedIn()) {
            startActivity(intent)
        } else {
            // The target intent is handed to getRegisterIntent instead of being started, so a
            // logged-out user never opens it directly from here.
            startActivity(getRegisterIntent(this, intent))
        }
    }
}
