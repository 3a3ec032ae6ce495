package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.evrovia.allpointsrewards.core.font.FontStyler
import com.evrovia.giant.R
import io.reactivex.functions.Consumer

/**
 * Fades the text color from the current one to colorRes over the integer resource durationRes.
 */
fun TextView.animateTextColor(colorRes: Int, durationRes: Int) {
    ValueAnimator.ofArgb(currentTextColor, ContextCompat.getColor(context, colorRes)).apply {
        duration = resources.getInteger(durationRes).toLong()
        addUpdateListener { setTextColor(it.animatedValue as Int) }
        start()
    }
}

/**
 * Makes the view visible with a short fade in.
 */
fun View.reveal() {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(resources.getInteger(R.integer.mobile_pay_short_animation).toLong())
}

/**
 * Pads the view by the status bar height, so content drawn behind the status bar starts below it.
 */
fun View.applyRootInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
        insets
    }
}

/**
 * Animates the layout changes of the view group's children.
 */
fun ViewGroup.enableTransitions() {
    layoutTransition = LayoutTransition()
}

/**
 * Sets the font named by the string resource fontNameRes on the title, message and buttons of a
 * dialog that is showing.
 */
fun Dialog.setDialogWindowStyle(fontNameRes: Int) {
    val typeface = FontStyler.resolveTypeface(context, context.getString(fontNameRes), context.resources.getInteger(R.integer.font_style_regular))
    listOf(android.R.id.title, android.R.id.message, android.R.id.button1, android.R.id.button2, android.R.id.button3,
            androidx.appcompat.R.id.alertTitle)
            .mapNotNull { findViewById<TextView>(it) }
            .forEach { it.typeface = typeface }
}

/**
 * A subscriber that ignores the value.
 */
fun <T> noOpCallback(): Consumer<T> = Consumer { }

/**
 * block of both values when neither is null, else null.
 */
fun <A, B, R> zipNullable(first: A?, second: B?, block: (A, B) -> R): R? =
        if (first != null && second != null) block(first, second) else null

/**
 * Shows text in the view with a fade in lasting the integer resource durationRes.
 */
fun animateTextView(textView: TextView, text: String, durationRes: Int) {
    textView.alpha = 0f
    textView.text = text
    textView.animate().alpha(1f).setDuration(textView.resources.getInteger(durationRes).toLong())
}
