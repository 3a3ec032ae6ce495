/*
 * Shows the help page in a WebView, loading a help URL with a retailer query parameter added. A
 * loading spinner stays visible until a page finishes, and then a content-view event is logged to
 * Firebase Analytics. If loading fails, an indefinite Snackbar offers a way back. The toolbar
 * holder must be assigned in onCreate before anything reads menu.
 */
package com.evrovia.allpointsrewards.view.helpScreen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R

class HelpActivity : BaseActivity(), MenuHost {

    /**
     * Returns the lateinit holder, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    override val menu: ToolbarHolder
        get() = toolbarMixin

    override lateinit var toolbarMixin: ToolbarHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar {
            title = getString(R.string.help)
        }

        // JavaScript is enabled before loadUrl, so the first page already runs with it.
        findViewById<WebView>(ViewIds.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(ViewIds.webview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // onPageFinished can fire once per finished page or redirect, so the spinner hide
                // and the analytics event may repeat.
                findViewById<ProgressBar>(ViewIds.helpLoading).visibility = View.GONE
                // Report the help content view to analytics
                val bundle = Bundle()
                bundle.putString("content_type", NavigationKeys.helpKey)
                AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("select_content", bundle)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // LENGTH_INDEFINITE keeps the message up until dismissed or until the go-back
                // action leaves the screen.
                Snackbar.make(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), getString(R.string.page_could_not_load), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.go_back)) {
                            onBackPressed()
                        }
                        .show()
            }
        }
        // appendQueryParameter encodes the pair and adds it with "?" or "&", so a base URL ending
        // in "/help" becomes "/help?key=value".
        findViewById<WebView>(ViewIds.webview).loadUrl(
                Uri.parse(getString(R.string.how_to_content_url)).buildUpon().also {
                    it.appendQueryParameter(getString(R.string.help_site_retailer_key), getString(R.string.app_retailer_value))
                }.build().toString()
        )
    }

    companion object {
        fun start(context: Context): Unit = context.startActivity(Intent(context, HelpActivity::class.java))
    }
}
