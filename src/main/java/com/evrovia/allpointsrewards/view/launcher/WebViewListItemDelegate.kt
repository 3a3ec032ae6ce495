/*
 * A list row that shows an HTML string in a WebView. A tapped link opens in a separate
 * WebViewActivity with a close icon, and the row's WebView does not navigate.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R

/**
 * Adapter delegate that handles the WebView content.
 */
class WebViewListItemDelegate(
        val activity: Activity,
        private val webViewData: String
) : ListRow() {

    override fun getLayoutId(): Int = R.layout.webview_list_item

    /**
     * The inflated layout root must itself be a WebView, or this cast throws.
     */
    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        val webView = view as WebView
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops this WebView from loading the URL itself, so the row keeps
            // showing webViewData.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                WebViewActivity.startWithUrl(activity, url, null, R.drawable.ic_close_white_24dp)
                return true
            }
        }
        return WebViewHolder(webView)
    }

    /**
     * Load the webview content into the webview.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as WebViewHolder).webView.loadData(webViewData, "text/html", "utf-8")
    }

    /**
     * Holder of the WebView.
     */
    class WebViewHolder(val webView: WebView) : RecyclerView.ViewHolder(webView)
}
