/*
 * Provides stateless helpers: it builds cache file names from URLs, removes a key from the
 * "ALL_POINTS" preferences, converts dp to pixels and creates an empty FeedBackRequest.
 */
package com.evrovia.allpointsrewards.core.share

import android.content.Context
import com.evrovia.allpointsrewards.model.FeedBackRequest

/**
 * Shared Utils
 */
object ShareUtils {

    /**
     * Builds a file name from the last three path segments of the url, joined by "_"
     */
    fun buildFileName(url: String): String {
        val fileName = StringBuilder()

        val splitList = url.split('/')
        // Example: "a/b/c/d" splits into four parts, and i runs 4, 3, 2, which gives "b_c_d". The
        // URL needs at least three parts, or index i-1 goes below zero.
        for (i in splitList.size downTo splitList.size - 2) {
            fileName.insert(0, splitList[i - 1])
            if (i != splitList.size - 2) {
                fileName.insert(0, "_")
            }
        }
        return fileName.toString()
    }

    fun removePreference(dataFromPrefContext: Context, key: String) {
        val settings = dataFromPrefContext.getSharedPreferences("ALL_POINTS", Context.MODE_PRIVATE)
        // apply writes in the background, so the removal is not yet on disk when this returns.
        settings.edit().remove(key).apply()
    }


    /**
     * Converts dp to pixels
     */
    fun dpToPixels(dp: Float, dpToPixelsContext: Context): Float {
        val metrics = dpToPixelsContext.resources.displayMetrics
        // Scales by the density against a 160 dpi baseline, so at 480 dpi, 10 dp gives 30 pixels.
        return dp * (metrics.densityDpi / 160f)
    }

    fun createFeedBackRequest(): FeedBackRequest {
       return FeedBackRequest()
    }
}
