/*
 * The view listens to the pager given to setViewPager and redraws whenever a page is selected. The
 * dot count is read from the pager's adapter at draw time. The height is two radii plus the
 * vertical padding, and the width is left to the layout. The dots are centred across the full
 * width, three radii apart.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots under a ViewPager, one a page, the current one filled. With no pager set it shows nothing.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    /**
     * Starts as 4 dp in pixels; for example, a density of 2 gives an 8-pixel radius.
     */
    private var radius = 4 * resources.displayMetrics.density
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    fun setViewPager(pager: ViewPager?) {
        // The old pager is unregistered first, so it no longer triggers redraws of this view.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        pager?.addOnPageChangeListener(this)
        // A new pager can change what is drawn, so the view asks for both a layout pass and a
        // redraw.
        requestLayout()
        invalidate()
    }

    fun setRadius(radius: Float) {
        this.radius = radius
        // The radius sets the measured height, so a layout pass is needed; a colour change only
        // redraws.
        requestLayout()
        invalidate()
    }

    fun setPageColor(color: Int) {
        pagePaint.color = color
        invalidate()
    }

    /**
     * This is 0 when there is no pager or no adapter, and onDraw then draws nothing.
     */
    private val count get() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pages = count
        if (pages == 0) return
        val gap = 3 * radius
        // For example, a width of 300, a radius of 8 and 3 pages give a gap of 24 and a start of
        // (300 - 48) / 2 = 126, so the centres are at 126, 150 and 174.
        val startX = (width - gap * (pages - 1)) / 2f
        val y = paddingTop + radius
        val current = viewPager?.currentItem ?: 0
        for (page in 0 until pages) {
            canvas.drawCircle(startX + page * gap, y, radius, if (page == current) fillPaint else pagePaint)
        }
    }

    /**
     * The filled dot moves only when a page is selected; scroll offsets in between are not drawn.
     */
    override fun onPageSelected(position: Int) = invalidate()

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
