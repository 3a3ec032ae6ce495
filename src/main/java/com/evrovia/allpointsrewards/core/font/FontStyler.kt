/*
 * Sets a TextView's typeface from its XML attributes. applyFont reads a font name and style from
 * the CustomTextView styleable, and resolveTypeface maps that pair to a bundled asset file loaded
 * through TypefaceCache. Only the Montserrat font name resource is recognised; any other name
 * yields null, and that null is assigned to the view as is.
 */
package com.evrovia.allpointsrewards.core.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.evrovia.giant.R

object FontStyler {

    /**
     * attributeSet may be null for views built in code; the android:textStyle fallback below is
     * then skipped.
     */
    fun applyFont(view: TextView, attributeSet: AttributeSet? = null) {
        view.context.obtainStyledAttributes(attributeSet, R.styleable.CustomTextView).also { attrs ->
            val fontName = attrs.getString(R.styleable.CustomTextView_customFontName) ?: ""

            // Falls back to android:textStyle when the custom style attribute is not set
            var textStyle = attrs.getInt(R.styleable.CustomTextView_customFontStyle, 0)
            // Zero counts as unset here, so a custom style given explicitly as 0 also falls
            // through to android:textStyle.
            if (textStyle == 0 && attributeSet != null) {
                textStyle = attributeSet.getAttributeIntValue(
                    "http://schemas.android.com/apk/res/android", "textStyle", 0
                )
            }

            view.typeface = resolveTypeface(view.context, fontName, textStyle)

            // The TypedArray is recycled only after every value has been read from it.
            attrs.recycle()
        }
    }

    fun resolveTypeface(context: Context, fontName: String, textStyle: Int): Typeface? {
        return when {
            fontName.contentEquals(context.getString(R.string.font_name_source_montserrat)) -> {
                // Zero means regular, and Typeface.BOLD also means bold, so a plain
                // android:textStyle="bold" still works; any other value, such as italic, falls
                // back to the regular file.
                when {
                    textStyle == context.resources.getInteger(R.integer.font_style_regular)
                            || textStyle == 0 -> TypefaceCache.loadTypeface(context, "montserrat_regular.ttf")

                    textStyle == context.resources.getInteger(R.integer.font_style_medium) -> TypefaceCache.loadTypeface(context, "montserrat_medium_regular.ttf")

                    textStyle == context.resources.getInteger(R.integer.font_style_semi_bold) -> TypefaceCache.loadTypeface(context, "montserrat_semi_bold_regular.ttf")

                    textStyle == context.resources.getInteger(R.integer.font_style_bold) ||
                            textStyle == Typeface.BOLD -> TypefaceCache.loadTypeface(context, "montserrat_bold_regular.ttf")

                    else -> TypefaceCache.loadTypeface(context, "montserrat_regular.ttf")
                }
            }
            else -> null
        }
    }
}
