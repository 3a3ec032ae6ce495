package com.evrovia.allpointsrewards.view.onboardingScreen

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager with a fixed slide animation length, and a height derived from the width when the
 * parent bounds the height.
 */
internal class SlidesViewPager : ViewPager {
    /** Custom scroller. */
    private lateinit var scroller: SlideScroller

    constructor(context: Context) : super(context) {
        initScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initScroller()
    }

    /** Initialize and inject the custom scroller. */
    private fun initScroller() {
        // Replaces ViewPager's private "mScroller" field by reflection. Any exception is swallowed,
        // and the pager keeps its own scroller.
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolator = DecelerateInterpolator()
            scroller = SlideScroller(context, interpolator)
            scrollerField.set(this, scroller)
        } catch (e: Exception) {
            // Ignore.
        }
    }

    /**
     * Set the duration of the scrolling animation.
     *
     * @param duration Duration of animation.
     */
    fun setScrollDuration(duration: Int) {
        // Affects only scrolls started after this call.
        scroller.setDuration(duration)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Make sure that the container's ratio is not exceed 1.0
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // The height is replaced only for AT_MOST. EXACTLY and UNSPECIFIED keep the given size.
        // For example, a width of 1000 px gives round(1000 × 0.9 × 1.0506024) = 946 px.
        if (mode == MeasureSpec.AT_MOST) {
            val width = MeasureSpec.getSize(widthMeasureSpec).toDouble()
            val fullHeight =
                Math.round(width * 0.9 * 1.05060240963855)
            height = fullHeight.toInt()
        }

        // Keeps the original mode so only the size changes.
        val measuredSpec = MeasureSpec.makeMeasureSpec(height, mode)
        super.onMeasure(widthMeasureSpec, measuredSpec)
    }

    /** Custom scroller for ViewPager. */
    private inner class SlideScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {
        /** Duration of animation. */
        private var duration = 350

        /**
         * Start scroll with the specified dx and dy.
         *
         * @param startX The starting X coordinate of the scroll.
         * @param startY The starting Y coordinate of the scroll.
         * @param dx Distance to scroll in the X direction.
         * @param dy Distance to scroll in the Y direction.
         * @param duration Ignored; the configured duration is used instead.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The duration passed in is dropped in favour of the configured value, 350 ms unless
            // setDuration changed it.
            super.startScroll(startX, startY, dx, dy, this.duration)
        }

        /**
         * Start scroll with the specified dx and dy.
         *
         * @param startX The starting X coordinate of the scroll.
         * @param startY The starting Y coordinate of the scroll.
         * @param dx Distance to scroll in the X direction.
         * @param dy Distance to scroll in the Y direction.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // The four-argument overload uses the configured duration too, so every scroll has the
            // same length.
            super.startScroll(startX, startY, dx, dy, this@SlideScroller.duration)
        }

        /**
         * Set scroller duration.
         *
         * @param duration Duration of the scroller.
         */
        fun setDuration(duration: Int) {
            this.duration = duration
        }
    }
}
