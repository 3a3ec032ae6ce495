/*
 * Shows a web page or supplied HTML in a WebView screen with a toolbar, and opens PDF and mailto
 * links in other apps. Callers build the launch Intent through the companion functions, which put
 * the URL or the data fields into extras, along with an optional title and navigation icon.
 * onCreate reads the icon and title back while it sets up the toolbar. A local handleUrl function
 * serves both shouldOverrideUrlLoading overloads, so the older and newer WebView callbacks route
 * links the same way. A load error shows a non-cancelable dialog whose dismissal closes the
 * screen, and settings and permission results go to shared lifecycle helpers.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.getSettingsDialog
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.web_view_activity.*

class WebViewActivity : AppCompatActivity(), ActivityDisposablesProvider,
    NavigationHost {

    companion object {
        /**
         * Builds the Intent without starting it, so a caller can start it another way or add
         * flags; startWithUrl wraps it. The url goes under "webUrl", and a null icon extra is read
         * back by onCreate as the default -1.
         */
        fun buildUrlIntent(
            activity: Activity,
            url: String,
            title: String? = null,
            navigationResourceDrawable: Int? = null
        ): Intent {
            return Intent(activity, WebViewActivity::class.java)
                .putExtra("title", title)
                .putExtra("webUrl", url)
                .putExtra("navigationResourceDrawable", navigationResourceDrawable)
        }

        fun startWithUrl(
            activity: Activity,
            url: String,
            title: String? = null,
            navigationResourceDrawable: Int? = null
        ) {
            activity.startActivity(
                buildUrlIntent(
                    activity,
                    url,
                    title,
                    navigationResourceDrawable
                )
            )
        }

        /**
         * Starts the screen with inline content instead of a URL: each argument is put under its
         * own key (baseUrl, data, mimeType, encoding, historyUrl), and no "webUrl" extra is set.
         * When omitted, mimeType is text/html and encoding is UTF-8.
         */
        fun startWithData(
            activity: Activity,
            baseUrl: String? = null,
            data: String,
            mimeType: String = "text/html",
            encoding: String? = "UTF-8",
            historyUrl: String? = null,
            title: String? = null,
            navigationResourceDrawable: Int? = null
        ) {
            activity.startActivity(
                Intent(activity, WebViewActivity::class.java)
                    .putExtra("title", title)
                    .putExtra("baseUrl", baseUrl)
                    .putExtra("data", data)
                    .putExtra("mimeType", mimeType)
                    .putExtra("encoding", encoding)
                    .putExtra("historyUrl", historyUrl)
                    .putExtra("navigationResourceDrawable", navigationResourceDrawable)
            )
        }
    }

    // Assigned at the start of onCreate before setupToolbar runs, and read later in onPageFinished
    // to reach the toolbar; reading it before assignment throws.
    override lateinit var toolbarMixin: ToolbarMixin

    override lateinit var locationMixin: ActivityDisposables

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbarMixin = ToolbarMixin(this)
        locationMixin = ActivityDisposables(this)

        this.let {
            setContentView(R.layout.web_view_activity)
            setupToolbar {
                // Missing extras, a missing key or a null value all fall back to -1, which means
                // no custom icon. For example, startWithUrl(activity, url) keeps the default up
                // indicator.
                val iconDrawable = intent.extras?.getInt(
                    "navigationResourceDrawable",
                    -1
                ) ?: -1
                if (iconDrawable != -1)
                    setHomeAsUpIndicator(
                        this@WebViewActivity.getSettingsDialog().getTintedDrawable(
                            iconDrawable,
                            R.color.white
                        )
                    )
                // If this extra is null, onPageFinished later fills in the page's own title.
                title = intent.stringExtra("title")
            }
            toolbar.setNavigationOnClickListener {
                onBackPressed()
            }
            // The progress bar may be absent from the layout, hence the safe call; it starts
            // visible at 0.
            toolbar_progress_bar?.apply {
                visibility = View.VISIBLE
                progress = 0
            }
            // Opens PDF links and mail links outside the web view
            fun handleUrl(scheme: String, ssp: String): Boolean {
                when (scheme.toLowerCase()) {
                    "http", "https" -> {
                        if (ssp.endsWith(".pdf")) {
                            val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme + ":" + ssp))
                            startActivity(newIntent)
                            return true
                        }
                    }
                    "mailto" -> try {
                        // Fills the compose Intent's subject and body from string resources. If no
                        // app can take it, the error is only logged and true is still returned, so
                        // the WebView never tries to load a mailto link.
                        val newIntent = Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse(scheme + ":" + ssp)
                        ).apply {
                            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject))
                            putExtra(Intent.EXTRA_TEXT, getString(R.string.body))
                        }
                        startActivity(newIntent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        return true
                    }
                }
                // Other schemes, and http/https links that are not PDFs, stay in the WebView.
                return false
            }
            setUpWebView {
                webViewClient = object : WebViewClient() {
                    // The older error callback shows the code, description and URL in a dialog.
                    // The dialog cannot be cancelled, and OK only dismisses it, which runs the
                    // dismiss listener and finishes the activity.
                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        AlertDialog.Builder(
                            this@WebViewActivity,
                            R.style.MyWebViewDialogAlert
                        )
                            .setMessage(
                                getString(
                                    R.string.error_code,
                                    "$errorCode $description ($failingUrl)"
                                )
                            )
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener {
                                this@WebViewActivity.finish()
                            }
                            .setCancelable(false)
                            .show()
                    }

                    // Use the page title when the toolbar has none
                    override fun onPageFinished(view: WebView, url: String) {
                        // Only an empty title is filled, so a title passed in the "title" extra is
                        // kept.
                        with(toolbarMixin.toolbar) {
                            if (title == null)
                                title = view.title
                        }
                    }

                    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String
                    ): Boolean {
                        return handleUrl(
                            url.substringBefore(':', url),
                            url.substringAfter(':', "")
                        )
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // In the newer overload, a URI without a scheme returns false. The encoded
                        // scheme-specific part keeps percent-escapes, like the raw text the older
                        // overload receives.
                        return request.url.scheme?.let {
                            handleUrl(it, request.url.encodedSchemeSpecificPart)
                        } ?: false
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the shared settings handler after the base class has seen them.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
