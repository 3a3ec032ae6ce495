/*
 * Builds intents that open ProfileActivity in sign-up or edit mode, and turns annotated text into
 * styled, clickable text. Both profile intents pass the mode as its enum name under "ProfileKey".
 * Only the sign-up intent also forwards an optional next intent. linkifyText copies the given
 * text, reads each Annotation span from the source, and sets a link or bold span over the same
 * range of the copy.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Annotation
import android.text.Spannable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import com.evrovia.allpointsrewards.core.api.openPrivacy
import com.evrovia.allpointsrewards.core.api.openTerms
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R

/**
 * Sign-up mode also carries the next intent, which may be null, as EXTRA_INTENT.
 */
fun createProfileSignUpIntent(context: Context, intent: Intent?) =
    Intent(context, ProfileActivity::class.java)
        .putExtra("ProfileKey", ProfileMode.SignUp.toString())
        .putExtra(Intent.EXTRA_INTENT, intent)

/**
 * Edit mode carries no next intent, only the mode name.
 */
fun createProfileEditIntent(context: Context) =
    Intent(context, ProfileActivity::class.java)
        .putExtra("ProfileKey", ProfileMode.Edit.toString())

// Turns the text's annotation spans into clickable links and bold styling
fun Activity.linkifyText(spanned: Spanned): Spannable {
    // New spans go on this copy, and the source is only read for annotation positions.
    val spannable = Spannable.Factory.getInstance().newSpannable(spanned)
    val activity = this

    // An annotation whose key or value matches no case adds no span. For example, key "style" with
    // value "italic" leaves its range plain.
    spanned.getSpans(0, spanned.length, Annotation::class.java).forEach { annotation ->
        val (key, value) = annotation.key to annotation.value
        when (key) {
            "tag" ->
                when (value) {
                    "terms_and_conditions" -> {
                        spannable.setSpan(
                            object : ClickableSpan() {
                                override fun onClick(view: View) {
                                    // The click calls back into the activity this extension runs
                                    // on, which was captured before the loop.
                                    activity.openTerms()
                                }
                            }, spanned.getSpanStart(annotation), spanned.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "privacy_policy" -> {
                        spannable.setSpan(
                            object : ClickableSpan() {
                                override fun onClick(view: View) {
                                    activity.openPrivacy()
                                }
                            }, spanned.getSpanStart(annotation), spanned.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            "style" ->
                when (value) {
                    "bold" -> {
                        // Bold covers exactly the annotated range, and EXCLUSIVE_EXCLUSIVE keeps
                        // text inserted at either edge unbolded.
                        spannable.setSpan(
                            StyleSpan(android.graphics.Typeface.BOLD), spanned.getSpanStart(annotation),
                            spanned.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            "url" -> {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // For "url", the annotation's value itself is passed as the page to open
                        // in WebViewActivity, with a close icon.
                        WebViewActivity.startWithUrl(activity,  value, "", R.drawable.ic_close_white_24dp)
                    }
                }, spanned.getSpanStart(annotation), spanned.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return spannable
}
