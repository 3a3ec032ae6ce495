/*
 * Text view that calls FontStyler.applyFont on itself in each constructor once the superclass is
 * set up, passing the XML attributes when present.
 */
package com.evrovia.allpointsrewards

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.evrovia.allpointsrewards.core.font.FontStyler

class CustomFontTextView : AppCompatTextView {

    /**
     * Code-only construction supplies no attribute set, so only the view itself is passed.
     */
    constructor(context: Context) : super(context) {
        FontStyler.applyFont(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FontStyler.applyFont(this, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        FontStyler.applyFont(this, attrs)
    }

}
