/*
 * Sets up a WebView inside an activity and loads its page. setUpWebView turns on JavaScript and
 * storage, installs the client from createChromeClient and applies an optional caller hook. It
 * then calls loadPage once a network is available. loadPage fills blank or missing URL query
 * values from the session, the device location and reverse geocoding, then fetches the built URL
 * with OkHttp. createPageCallback then loads either the final URL or an embedded PDF viewer into
 * the WebView on the UI thread. Without a URL, inline data from intent extras is shown, or a
 * snackbar offers to go back.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.evrovia.giant.R.id.coordinator_layout
import com.evrovia.giant.R.id.toolbar_progress_bar
import com.evrovia.giant.R.id.web_view
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.getSettingsDialog
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.core.mixpanel.stateAbbreviations
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.connectivity.isNetworkAvailable
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.util.Locale

/**
 * The object from getSettingsDialog supplies the WebView, intent, strings and finish used here;
 * the "webUrl" and "data" extras are read once and reused by every retry.
 */
@SuppressLint("SetJavaScriptEnabled")
fun ActivityDisposablesProvider.setUpWebView(configureWebView: (WebView.() -> Unit)?) {
    getSettingsDialog().apply {
        findViewById<WebView>(web_view).settings.apply {
            javaScriptEnabled = true

            setSupportZoom(false)
            displayZoomControls = false

            domStorageEnabled = true
            databaseEnabled = true
            setSupportMultipleWindows(true)
        }

        findViewById<WebView>(web_view).webChromeClient = createChromeClient(this)

        val url = intent.stringExtra("webUrl")
        val data = intent.stringExtra("data")
        // The hook runs after the settings and chrome client are set but before the first load, so
        // it can override either and its changes apply to that load.
        if (configureWebView != null) {
            findViewById<WebView>(web_view).run(configureWebView)
        }

        // loads the page, or offers to retry while there is no connection
        fun loadWhenConnected() {
            if (isNetworkAvailable(this)) {
                loadPage(url, data)
            } else {
                // The dialog cannot be cancelled, so the user must either retry, which checks
                // connectivity again, or quit the activity.
                AlertDialog.Builder(this).setTitle(getString(R.string.no_internet_connectivity))
                        .setMessage(getString(R.string.no_internet_connectivity_message))
                        .setPositiveButton(getString(R.string.try_again)) { _, _ -> loadWhenConnected() }
                        .setNegativeButton(getString(R.string.quit)) { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
            }
        }
        loadWhenConnected()
    }
}

/**
 * Precedence: a non-blank URL wins over inline data, and with neither a blocking snackbar is
 * shown.
 */
fun ActivityDisposablesProvider.loadPage(baseUrl: String?, data: String?) {
    getSettingsDialog().apply {
        if (!baseUrl.isNullOrBlank()) {
            val parsedUrl = Uri.parse(baseUrl)
            val builder = Uri.parse(baseUrl.split("?").first()).buildUpon()
            // Names are lowercased only for detection, so "Latitude" or "LATITUDE" also trigger
            // the location lookup; appended names keep their original case.
            val parameterNames = parsedUrl.queryParameterNames.map { it.toLowerCase() }
            val latPresent = parameterNames.contains("latitude")
            val lonPresent = parameterNames.contains("longitude")
            val adminPresent = parameterNames.contains("adminarea")
            val countryPresent = parameterNames.contains("countrycode")

            (unitIf(latPresent || lonPresent || adminPresent || countryPresent)?.let {
                // An empty location source becomes Option.none, so the location in the pair is
                // null and the latitude and longitude parameters stay unfilled.
                requestLocationOption().defaultIfEmpty(Option.none()).toSingle().flatMap { location ->
                    // reverse geocoding is only needed for the address parameters
                    val address = unitIf(adminPresent || countryPresent)?.let {
                        location.getOrNull()
                                ?.let {
                                    try {
                                        // Asks for at most one US-locale address; an IOException
                                        // or an empty result list leaves the address null.
                                        Geocoder(this, Locale.US).getFromLocation(it.latitude, it.longitude, 1)
                                    } catch (e: IOException) {
                                        null
                                    }
                                }
                                ?.let { it.firstOrNull() }
                    }
                    Single.just(Pair(location.getOrNull(), address))
                }
            } ?: Single.just(Pair<Location?, Address?>(null, null)))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({ (location, address) ->
                        parsedUrl.queryParameterNames.forEach { name ->
                            (parsedUrl.getQueryParameter(name)?.nullIfBlank() ?: when (name.toLowerCase()) {
                                "consumerid" -> SessionPreferences.getConsumerId()
                                "name" -> SessionPreferences.getUserPreference(this, "login_user_name", null)
                                "latitude" -> location?.latitude?.toString()
                                "longitude" -> location?.longitude?.toString()
                                "adminarea" -> address?.adminArea?.let { stateAbbreviations[it] ?: it }
                                "countrycode" -> address?.countryCode
                                "retailerid" -> getString(R.string.app_retailer_value)
                                else -> parsedUrl.getQueryParameter(name)
                            }).takeIf { !it.isNullOrBlank() }?.let { builder.appendQueryParameter(name, it) }
                        }

                        // The request runs asynchronously; the page is loaded only when
                        // createPageCallback receives the response.
                        FirebasePerfOkHttpClient.enqueue(AllPointRewardsApplication.instance.okHttpClient
                                .newCall(Request.Builder().url(builder.build().toString()).get().build()),
                                createPageCallback(this, findViewById(web_view), baseUrl))
                    }, IgnoreErrorConsumer)
        } else if (!data.isNullOrBlank()) {
            findViewById<WebView>(web_view).loadDataWithBaseURL(intent.stringExtra("baseUrl"), data,
                    intent.stringExtra("mimeType"), intent.stringExtra("encoding"),
                    intent.stringExtra("historyUrl"))
        } else {
            // The snackbar stays until the user taps go back.
            Snackbar.make(findViewById<CoordinatorLayout>(coordinator_layout),
                    getString(R.string.page_could_not_load), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.go_back)) {
                onBackPressed()
            }.show()
        }
    }
}

fun createChromeClient(activity: Activity): WebChromeClient {
    return object : WebChromeClient() {
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            // A page's window.close() therefore leaves the screen as a back press would.
            activity.onBackPressed()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                        callback: GeolocationPermissions.Callback) {
            // Allows geolocation for the requesting origin without a prompt and does not keep the
            // grant for later requests.
            callback.invoke(origin, true, false)
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The safe call skips the update when the layout has no progress bar; the bar hides
            // once progress reaches 100.
            activity.findViewById<ProgressBar>(toolbar_progress_bar)?.run {
                visibility = View.VISIBLE
                progress = newProgress
                if (newProgress >= 100) {
                    visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Returning true tells the WebView the app shows the dialog itself. The only way out is
         * OK, which confirms, so a page's confirm() always sees true.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showJsDialog(message, result)
            return true
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showJsDialog(message, result)
            return true
        }

        fun showJsDialog(message: String, result: JsResult) {
            AlertDialog.Builder(activity, R.style.MyWebViewDialogAlert).setMessage(message).setPositiveButton(android.R.string.ok,
                    ConfirmClickListener(result)).setCancelable(false).create().show()
        }

        /**
         * The link comes from the last hit test rather than cmsg, so no new WebView window is
         * created. Returning true means the link went to an external app; false means no app could
         * handle it.
         */
        override fun onCreateWindow(view: WebView?, dialog: Boolean, userGesture: Boolean,
                                    cmsg: Message?): Boolean {
            // links that would open a new window are handed to an external app
            val result = view?.hitTestResult
                    ?: return super.onCreateWindow(view, dialog, userGesture, cmsg)
            val link = result.extra ?: return super.onCreateWindow(view, dialog, userGesture, cmsg)
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(link)))
            } catch (e: ActivityNotFoundException) {
                e.logThrowable()
                return false
            }
            return true
        }
    }
}

/**
 * onFailure and onResponse run off the main thread, so every view and dialog call is posted
 * through runOnUiThread.
 */
fun createPageCallback(activity: Activity, view: WebView, baseUrl: String): Callback {
    return object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            activity.runOnUiThread {
                try {
                    AlertDialog.Builder(activity, R.style.MyWebViewDialogAlert)
                            .setMessage(activity.getString(R.string.error, e.message.toString()))
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener { activity.finish() }
                            .setCancelable(false)
                            .show()
                } catch (throwable: Throwable) {
                    throwable.logThrowable()
                }
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // For "application/pdf; charset=binary", the text before ';' is trimmed and compared
            // ignoring case, giving true. With no content-type header, the body's media subtype is
            // checked instead, and false is used if that is missing too.
            val isPdf = response.headers("content-type")
                    .firstOrNull()?.substringBefore(';')?.trim()?.equals("application/pdf", true)
                    ?: (response.body()?.contentType()?.subtype()?.equals("pdf", true))
                    ?: false
            // Only headers and the request URL are used, so the response is closed without reading
            // the body; the WebView then fetches the page itself.
            response.close()
            call.cancel()
            activity.runOnUiThread {
                try {
                    // A PDF is shown through the Drive viewer using the encoded original baseUrl,
                    // without the filled-in parameters. Other pages load the URL of the last
                    // request OkHttp made, which is the redirect target when redirects occurred.
                    view.loadUrl(if (isPdf) "https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(baseUrl)}"
                    else response.request()?.url()?.toString())
                } catch (throwable: Throwable) {
                    throwable.logThrowable()
                }
            }
        }
    }
}
