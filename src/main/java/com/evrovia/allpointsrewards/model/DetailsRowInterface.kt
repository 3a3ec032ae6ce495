/*
 * Builds the html for an item's details from moreInfo and finePrint, either as a clickable details
 * row that opens WebViewActivity or as an inline web view row. Both methods use moreInfo when it
 * is not blank and otherwise fall back to a page joining the HTMLStyle head, moreInfo, a maroon
 * "Fine Print" heading and finePrint. When both texts are blank or null, each method returns an
 * empty list. All text goes through convertHtmlHexColorToRgb before it is loaded.
 */
package com.evrovia.allpointsrewards.model

import android.app.Activity
import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.allpointsrewards.view.launcher.ActionItemAdapter
import com.evrovia.allpointsrewards.view.launcher.WebViewListItemDelegate
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import kotlin.text.trimIndent

interface DetailsRowInterface {
    val moreInfo: String?
    val finePrint: String?

    fun clickableWebItem(activity: Activity): List<ActionItemAdapter> {
        val headSection = activity.getString(R.string.HTMLStyle)
        val stringMore: String? = moreInfo?.nullIfBlank()
        // Whenever stringMore is set, webData is set too, so the first branch returns moreInfo
        // without the HTMLStyle head, unlike inlineWebItem.
        val webData = stringMore?.convertHtmlHexColorToRgb()
        val webViewData =
            when {
                (stringMore != null && webData != null) -> webData
                else -> finePrint?.nullIfBlank()?.let { stringFine ->
                    """$headSection
                           ${moreInfo?.convertHtmlHexColorToRgb() ?: ""}
                           <b><u><font style="color:rgb(128,0,0)">Fine Print</font></u></b>
                           ${stringFine.convertHtmlHexColorToRgb()}""".trimIndent()
                }
            }

        // The single row opens WebViewActivity with the built html and an empty title when
        // clicked.
        return if (webViewData != null) listOf(
            ActionItemAdapter(
                activity,
                R.drawable.ic_info_outline_blue_24dp,
                getStringRes(R.string.details),
                ""
            ) {
                WebViewActivity.startWithData(
                    activity, data = webViewData,
                    title = ""
                )
            }
        ) else listOf()
    }

    fun inlineWebItem(activity: Activity): List<WebViewListItemDelegate> {
        val headSection = activity.getString(R.string.HTMLStyle)
        val stringMore: String? = moreInfo?.nullIfBlank()
        // The head and a newline are prepended only when the HTMLStyle string is not empty.
        val webViewData = when {
            (stringMore != null) -> "${if (headSection.isNotEmpty()) "$headSection\n" else ""}${stringMore.convertHtmlHexColorToRgb()}"
            else -> finePrint?.nullIfBlank()?.let { stringFine ->
                """$headSection
                           ${moreInfo?.convertHtmlHexColorToRgb() ?: ""}
                           <b><u><font style="color:rgb(128,0,0)">Fine Print</font></u></b>
                           ${stringFine.convertHtmlHexColorToRgb()}""".trimIndent()
            }
        }
        return if (webViewData != null) listOf(
            WebViewListItemDelegate(activity, webViewData)
        ) else listOf()
    }

}

/**
 * Rewrites each "#rrggbb" colour as "rgb(r,g,b)", so the html carries no '#' when loaded as data.
 */
fun String.convertHtmlHexColorToRgb(): String =
    Regex("(?<!&)#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})(?![0-9a-fA-F])").replace(this) {
        // For example, "#1A2b3C" becomes "rgb(26,43,60)". The lookbehind leaves "&#" entities
        // alone, and the lookahead skips runs longer than six hex digits.
        val (red, green, blue) = it.destructured
        "rgb(${red.toInt(16)},${green.toInt(16)},${blue.toInt(16)})"
    }
