/*
 * Configures a ViewPager for card pages, attaches a new CardPagerAdapter, and returns that adapter
 * so callers can later pass more cards to updateCards.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.animation.DecelerateInterpolator
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.view.isLollipopOrLater

fun setupCardPager(pager: ViewPager, fm: FragmentManager, cards: List<PayItem>, key: String): CardPagerAdapter {
    with(pager) {
        // A negative margin of 36 dp, converted to pixels with the system display metrics, pulls
        // neighbouring pages in so they overlap the current one.
        pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -36F, Resources.getSystem().displayMetrics).toInt()
        // Keeps two pages on each side of the current page alive.
        offscreenPageLimit = 2
        val adapter = CardPagerAdapter(fm, cards, key)

        setAdapter(adapter)

        if (isLollipopOrLater()) {
            // Slides the pager in from one screen width to the right back to its resting position
            // over 300 ms, but only when isLollipopOrLater returns true.
            val animate = ObjectAnimator.ofFloat(pager, "translationX", Resources.getSystem().displayMetrics.widthPixels.toFloat(), 0F)
            animate.setDuration(300)
            animate.setInterpolator(DecelerateInterpolator())
            animate.start()
        }

        return adapter
    }
}
