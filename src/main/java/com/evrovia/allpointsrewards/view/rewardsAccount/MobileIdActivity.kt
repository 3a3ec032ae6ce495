/*
 * Shows a mobile ID card for the CardData passed in the launching intent by hosting
 * MobileIdCardFragment, plus an optional link that opens in WebViewActivity. A caller may also
 * pass a follow-up Intent through start. In that case the up button is hidden and a continue menu
 * item is inflated. Choosing that item launches the follow-up Intent and finishes this screen.
 * Permission and settings results are passed on to the shared lifecycle handlers.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.LocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityMixin
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdCardFragment
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.activity_mobile_id.*

class MobileIdActivity : AppCompatActivity(),
    ActivityDisposablesProvider,
    HasConnectivity,
    ToolbarHost {

    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityMixin
    // This mirrors whether forwardIntent was found, and both the toolbar setup and the menu
    // creation read it.
    private var hasForwardIntent = false
    private var forwardIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_id)
        val data = intent.getParcelableExtra<CardData>("cardData")
        val extras = intent.extras
        // The safe cast turns a missing extra, or an extra that is not an Intent, into null, so
        // the screen then acts as a plain card view.
        forwardIntent = extras?.get(Intent.EXTRA_INTENT) as? Intent
        hasForwardIntent = forwardIntent != null
        locationMixin = LocationMixin(this)
        toolbarMixin = ToolbarHolder(this)
        connectivityMixin = ConnectivityMixin(this)
        // With an activity to continue to, the up button is hidden and a continue action is shown instead
        setupToolbar { setDisplayHomeAsUpEnabled(!hasForwardIntent) }
        setSupportActionBar(toolbar)
        // Using replace means that when the activity is recreated, the fragment in the container
        // is swapped out instead of a second one being stacked on top.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mobileIdCardFragment, MobileIdCardFragment.newInstance(data))
            commit()
        }
        // Destructuring splits the link into its display text and URL. If the link is null, the
        // link view keeps its visibility from the layout. If only the URL is null, clicks do
        // nothing.
        data?.link?.let { (text, url) ->
            link.visibility = View.VISIBLE
            linkText.text = text
            link.setOnClickListener {
                url?.let {
                    WebViewActivity.startWithUrl(this, it)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The continue menu is inflated only when there is somewhere to continue to. Otherwise the
        // default menu behaviour applies.
        return if (hasForwardIntent) {
            menuInflater.inflate(R.menu.mobile_id_menu, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Returning true here keeps super from handling the up event a second time.
                super.onBackPressed()
                return true
            }

            // After the next activity starts, the return value still comes from
            // super.onOptionsItemSelected.
            R.id.action_continue -> startNextActivity()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    private fun startNextActivity() {
        // If forwardIntent is null, finish still runs, so the continue action always closes this
        // screen.
        forwardIntent?.let(::startActivity)
        finish()
    }

    companion object ActivityLauncher {
        /**
         * With the default null intent, the extra is stored as null, and onCreate reads that as
         * having no follow-up.
         */
        fun start(context: Context, data: CardData?, intent: Intent? = null) {
            context.startActivity(
                Intent(context, MobileIdActivity::class.java)
                    .putExtra("cardData", data)
                    .putExtra(Intent.EXTRA_INTENT, intent)
            )
        }
    }
}
