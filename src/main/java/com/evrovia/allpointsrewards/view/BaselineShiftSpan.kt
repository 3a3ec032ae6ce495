package com.evrovia.allpointsrewards.view

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A custom text span that raises a span of text by 20% of its ascent.
 */
class BaselineShiftSpan : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        // The ascent is negative, so this shift moves text up. For example, an ascent of -30 adds
        // -6.
        paint.baselineShift = paint.baselineShift + (0.2 * paint.ascent()).toInt()
    }

    override fun updateMeasureState(paint: TextPaint) {
        // The same shift applies when measuring, so the line height matches what is drawn.
        paint.baselineShift = paint.baselineShift + (0.2 * paint.ascent()).toInt()
    }
}
