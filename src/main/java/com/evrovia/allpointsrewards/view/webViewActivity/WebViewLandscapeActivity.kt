/*
 * Shows a URL full screen in immersive mode with a close button, started through buildIntent.
 * onCreate wires the close button and a layout listener that sizes the web view to the whole
 * screen and shifts it up when the keyboard takes much of the height. It also adds a web client
 * that turns load errors into a closing dialog and a JavaScript bridge named "Android" that lets
 * the page hide the close button. Cookies are enabled, third-party ones from Lollipop on, and
 * immersive flags are set again on resume, on regaining focus and after each height change.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.giant.R

class WebViewLandscapeActivity : AppCompatActivity(), ActivityDisposablesProvider {

    /**
     * The page hides this button and the gradient together through hideCloseButton, so both must
     * be assigned in onCreate before the page can call it.
     */
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonGradient : View

    companion object {
        /**
         * Uses the same "webUrl" and "title" keys as WebViewActivity, but has no icon extra.
         */
        fun buildIntent(
            activity: Activity,
            url: String,
            title: String? = null
        ): Intent {
            return Intent(activity, WebViewLandscapeActivity::class.java)
                .putExtra("title", title)
                .putExtra("webUrl", url)
        }
    }


    override lateinit var locationMixin: ActivityDisposables


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is set before the view lookups below, which would fail without it.
        setContentView(R.layout.web_view_fullscreen_activity)
        this.let {
            locationMixin = ActivityDisposables(this)

            closeButton = findViewById<ImageView>(R.id.close_button).apply {
                setOnClickListener {
                    onBackPressed()
                }
            }

            closeButtonGradient = findViewById<View>(R.id.close_button_gradient)


            val visibleFrame = Rect()
            val contentView = findViewById<FrameLayout>(android.R.id.content)
            val webView = findViewById<WebView>(R.id.web_view)
            // heightPending makes the full-screen height be set only on the first layout pass.
            // lastHeight keeps the last visible height, so later passes act only when it changes.
            var heightPending = true
            var lastHeight: Int? = null
            // Stretch the web view to the full screen and shift it up when the keyboard covers much of it
            webView.viewTreeObserver.addOnGlobalLayoutListener {
                contentView.getWindowVisibleDisplayFrame(visibleFrame)
                // This is the visible height of the window, which shrinks when the keyboard shows.
                val height = visibleFrame.bottom - visibleFrame.top
                val layoutParams = webView.layoutParams as FrameLayout.LayoutParams
                val screenHeight = webView.rootView.height
                if (heightPending) {
                    heightPending = false
                    layoutParams.height = screenHeight
                    webView.requestLayout()
                }
                // Without this check, each requestLayout would trigger another global layout and
                // repeat the work. Example: on a 1080 px screen with 600 visible, the diff of 480
                // exceeds 270, so topMargin is -240. With 1000 visible, the diff of 80 keeps the
                // margin at 0.
                if (lastHeight == null || lastHeight != height) {
                    val heightDiff = screenHeight - height
                    layoutParams.topMargin = if (heightDiff > screenHeight / 4) {
                        -heightDiff / 2
                    } else {
                        0
                    }
                    // The fullscreen flags are set again after each visible-height change, along
                    // with the margin update.
                    setImmersiveMode()
                    webView.requestLayout()
                    lastHeight = height
                }
            }
            setUpWebView {
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        AlertDialog.Builder(this@WebViewLandscapeActivity, R.style.MyWebViewDialogAlert)
                            .setMessage(
                                getString(
                                    R.string.error_code,
                                    "$errorCode $description ($failingUrl)"
                                )
                            )
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener {
                                this@WebViewLandscapeActivity.finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
                // Cookie acceptance is set on the shared CookieManager. Third-party acceptance is
                // set for this web view only, and that call exists only from Lollipop.
                CookieManager.getInstance().setAcceptCookie(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                }

                // Page scripts call window.Android.hideCloseButton(). Bridge methods run off the
                // main thread, so the view changes are posted to the UI thread.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun hideCloseButton() {
                        this@WebViewLandscapeActivity.runOnUiThread {
                            closeButton.visibility = View.GONE
                            closeButtonGradient.visibility = View.GONE
                        }

                    }
                }, "Android")

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flags are set again each time the screen returns to the foreground.
        setImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is regained, for example after the error dialog closes, so the bars are hidden
        // again.
        if (hasFocus) {
            setImmersiveMode()
        }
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
        // Unlike WebViewActivity, the base class sees the results before the shared handler.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Hides the status and navigation bars and lays content out behind them. The sticky flag lets
     * a swipe show the bars briefly without leaving the mode.
     */
    private fun setImmersiveMode() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
