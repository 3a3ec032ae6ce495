package com.evrovia.allpointsrewards.model

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.evrovia.allpointsrewards.view.logThrowable

/**
 * This is the implementation of how the QR Code is generated to be displayed.
 */
class GenerateQRBitmap(
    val imageView: ImageView,
    val color: Int,
    val barcodeValue: String,
    val resolution: Int = 140,
    val errorHandler: (() -> Unit)? = null
) : AsyncTask<Unit, Void, Bitmap?>() {


    /**
     * Runs off the main thread; any encoding or bitmap failure is logged and becomes a null
     * result.
     */
    override fun doInBackground(vararg barcodeData: Unit?): Bitmap? {
        val writer = MultiFormatWriter()
        return try {
            val bitMatrix: BitMatrix = writer.encode(
                barcodeValue,
                BarcodeFormat.QR_CODE,
                resolution,
                resolution
            )
            // Offset of the first dark module on the diagonal, used to crop the margin on every side
            var i = -1
            for (index in 0 until resolution) {
                if (bitMatrix.get(index, index)) {
                    i = index
                    break
                }
            }
            // Crops i modules from each side, e.g. resolution 140 with i = 4 gives a 132-pixel
            // square.
            val width = resolution - i - i
            val bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
            for (pixelX in 0 until width + 0) {
                for (pixelY in 0 until width + 0) {
                    val set = bitMatrix.get(pixelX + i, pixelY + i)
                    // Light modules stay transparent so the view's background shows through.
                    bitmap.setPixel(pixelX, pixelY, if (set) color else Color.TRANSPARENT)
                }
            }
            bitmap
        } catch (error: Throwable) {
            logThrowable(error)
            null
        }
    }

    /**
     * Runs on the main thread, so the ImageView can be touched here.
     */
    override fun onPostExecute(bitmap: Bitmap?) {
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap)
            // No filtering keeps the module edges sharp when the view scales the bitmap.
            imageView.drawable.isFilterBitmap = false
        } else {
            // With no handler, a failure leaves the view unchanged.
            errorHandler?.invoke()
        }
    }

}
