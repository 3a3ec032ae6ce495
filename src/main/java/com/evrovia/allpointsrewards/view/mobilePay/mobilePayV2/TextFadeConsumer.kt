/*
 * Handles the delayed emission scheduled by LoaderFragment. It calls animateTextView on the
 * fragment's loaderText view with the stored text and R.integer.mobile_pay_short_animation.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.giant.R
import io.reactivex.functions.Consumer

internal class TextFadeConsumer(private val text: String,
                                private val fragment: LoaderFragment,
                                private val delayMs: Long) :
        Consumer<Unit> {

    override fun accept(t: Unit?) = animateText(t)

    private fun animateText(t: Unit?) {
        fragment.run {
            // requireView throws IllegalStateException if the fragment has no view when the
            // emission arrives.
            requireView().run {
                animateTextView(findViewById<CustomFontTextView>(ViewIds.loaderText),
                                text,
                                R.integer.mobile_pay_short_animation)
            }
        }
    }
}
