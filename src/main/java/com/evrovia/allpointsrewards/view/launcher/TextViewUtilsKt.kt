/*
 * Small view helpers: toggling visibility, setting text while hiding empty controls, and turning
 * Annotation spans from string resources into styling spans. buildAnnotatedText copies its input
 * into a new Spannable. For each Annotation it recognises by key and value, it adds a matching
 * span over the same range. Unknown keys or values add nothing.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.graphics.Typeface
import android.text.Annotation
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evrovia.allpointsrewards.view.BaselineShiftSpan
import com.evrovia.giant.R

/** Shows or hides the view. */
internal fun View.setVisible(show: Boolean): Unit {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

/**
 * Changes the text of the target text view or hides the control if
 * the text is null, empty or blank.
 */
internal fun TextView.setTextOrHide(str: CharSequence?): Unit {
    // The text is stored even when the view is hidden, so whitespace-only text such as " " hides
    // the view but is kept.
    text = str
    setVisible(!str.isNullOrBlank())
}

/**
 * Changes the text of the target button view or hides the control if
 * the text is null, empty or blank.
 */
internal fun Button.setButtonTextOrHide(str: CharSequence?): Unit {
    text = str
    setVisible(!str.isNullOrBlank())
}


/**
 * Builds a span for the annotated text.
 */
internal fun Context.buildAnnotatedText(spanned: Spanned): Spannable {
    // Spans are read from the input and written to the copy, whose offsets match, so the input
    // Spanned is left unchanged.
    val spanText = Spannable.Factory.getInstance().newSpannable(spanned)
    val length = spanned.length
    // Example: <annotation weight="bold">Save</annotation> in a string resource yields an
    // Annotation with key weight and value bold over "Save", which becomes a bold StyleSpan.
    spanned.getSpans(0, length, Annotation::class.java).forEach { annotation ->
        when (annotation.key) {
            "color" -> {
                when (annotation.value) {
                    "primary" -> {
                        // Only the value primary is handled, mapped to R.color.toolbar.
                        // SPAN_EXCLUSIVE_EXCLUSIVE means text inserted later at either edge does
                        // not take the colour.
                        spanText.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(this, R.color.toolbar)),
                                spanned.getSpanStart(annotation),
                                spanned.getSpanEnd(annotation),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            "center" -> {
                spanText.setSpan(
                        BaselineShiftSpan(),
                        spanned.getSpanStart(annotation),
                        spanned.getSpanEnd(annotation),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            "relativeSize" -> {
                // The value is parsed as a float, so "1.5" draws the range at 1.5 times the normal
                // size. A non-numeric value throws NumberFormatException.
                spanText.setSpan(
                        RelativeSizeSpan(annotation.value.toFloat()),
                        spanned.getSpanStart(annotation),
                        spanned.getSpanEnd(annotation),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            "weight" -> {
                // Only bold is recognised. Other weight values leave the range unstyled.
                when (annotation.value) {
                    "bold" -> {
                        spanText.setSpan(
                                StyleSpan(Typeface.BOLD),
                                spanned.getSpanStart(annotation),
                                spanned.getSpanEnd(annotation),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }

    return spanText
}
