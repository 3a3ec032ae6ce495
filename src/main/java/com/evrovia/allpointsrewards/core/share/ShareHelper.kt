/*
 * Sends a share acknowledgement to the service as a JSON POST when the network is up, and writes a
 * bitmap to the external cache as a PNG. The file name comes from a key that saveBitmap stores in
 * fileKey just before writeBitmapToCache reads it, so the two calls depend on that order.
 */
package com.evrovia.allpointsrewards.core.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.model.SmoAcknowledgementRequest
import com.evrovia.allpointsrewards.view.connectivity.isNetworkAvailable
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import okhttp3.RequestBody
import okhttp3.MediaType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Share Helpers
 */
class ShareHelper(private val context: Context) {

    /**
     * Set only by saveBitmap and read by writeBitmapToCache; it keeps its value between calls on
     * the same instance.
     */
    private var fileKey: String? = null

    /**
     * Share and SMO
     */
    fun sendSmoAcknowledgement(socialType: String, type: String?, reference: String?, trackingId: String?) {


        // When offline, nothing is sent and nothing is queued for later.
        if (context.isNetworkAvailable()) {
            val url = Uri.parse(AppConfig.baseUrl + "ComponentsService.svc/SetSMOAcknowledgement")

            // Maps socialType to socialMediaType, type to shareFeatureType, reference to
            // dealRewardPlaceId and trackingId to placeId.
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    SmoAcknowledgementRequest(socialMediaType = socialType,
                    shareFeatureType = type,
                    dealRewardPlaceId = reference,
                    placeId = trackingId)
                    .toJson())

            // The response is not used. postTextSingle answers on the main thread, so waiting for it
            // here (the dialog's click runs on the main thread) would never return.
            postTextSingle(url, body)
                    .cache()
                    .subscribe()
        }
    }

    fun saveBitmap(key: String?, bitmapImage: Bitmap?): File? {
        fileKey = key
        // A null key makes writeBitmapToCache return null before any file is made.
        return writeBitmapToCache(bitmapImage)
    }

    /**
     * A Private helper method used to write a bitmap to cache
     */
    private fun writeBitmapToCache(bitmapImage: Bitmap?): File? {
        var fos: OutputStream? = null
        val file: File?
        try {
            val cacheDir = AllPointRewardsApplication.instance.externalCacheDir
            // When external storage gives no cache directory, the prefix is empty and the name is
            // joined directly after "/".
            val cacheDirPath = if (cacheDir != null) cacheDir.path else ""
            file = File(cacheDirPath + "/" + ShareUtils.buildFileName(fileKey ?: return null))
            // A null bitmap writes nothing, yet the File is still returned, so callers receive a
            // path even when no image is there.
            if (bitmapImage != null) {
                fos = FileOutputStream(file)
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            return file
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
