/*
 * Keeps one Typeface per file name under fonts/, so each font asset is read once per process.
 */
package com.evrovia.allpointsrewards.core.font

import android.content.Context
import android.graphics.Typeface

object TypefaceCache {

    private val typefaceCache = mutableMapOf<String, Typeface?>()

    @JvmStatic
    fun loadTypeface(context: Context, fontName: String): Typeface? {
        var tf = typefaceCache[fontName]
        // A failed load returns null without caching it, so the next call tries the asset again.
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.assets, "fonts/$fontName")
            } catch (e: Exception) {
                return null
            }

            typefaceCache[fontName] = tf
        }

        return tf
    }
}
