/*
 * A ViewPager whose height follows its width at a 4:3 ratio, set in onMeasure. Both constructors
 * only pass their arguments on, so the pager can be built in code or inflated from XML with
 * attributes.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import kotlin.math.roundToInt

class RewardViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Height is always three quarters of the measured width, keeping the height spec's mode.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val modeSpec = MeasureSpec.getMode(heightMeasureSpec)
        // For example, a width spec size of 1080 becomes a height spec of 810 in the parent's
        // mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec)*.75f).roundToInt(), modeSpec))
    }

    companion object

}
