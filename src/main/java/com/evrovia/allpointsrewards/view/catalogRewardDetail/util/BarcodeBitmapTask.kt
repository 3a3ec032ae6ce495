package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.widget.ImageView
import com.google.zxing.MultiFormatWriter
import com.evrovia.allpointsrewards.view.logThrowable

class BarcodeBitmapTask(private val imageView: ImageView, private val color: Int, private val barcodeType: BarcodeType, private val barcodeValue: String,
                        private val width: Int = 400, private val onFailure: (() -> Unit)? = null)
    : AsyncTask<Unit, Unit, Bitmap?>() {
    override fun doInBackground(vararg params: Unit?): Bitmap? {
        return generateBitmap(*params)
    }

    override fun onPostExecute(result: Bitmap?) {
        showBitmap(result)
    }

    protected fun generateBitmap(vararg barcodeData: Unit?): Bitmap? {
        return try {
            val writer = MultiFormatWriter()
            // Height 1 encodes a single row for linear formats, one pixel per column; e.g. width 400
            // gives a 400x1 bitmap. Two-dimensional formats return a taller matrix, drawn in full.
            val bitMatrix = writer.encode(barcodeValue, barcodeType.format, width, 1)
            val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until bitMatrix.height) {
                for (x in 0 until bitMatrix.width) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) {
                        color
                    } else {
                        // Gaps are transparent so the view's background shows between bars.
                        Color.TRANSPARENT
                    })
                }
            }
            bitmap
        } catch (t: Throwable) {
            logThrowable(t)
            null
        }
    }

    /** Set the view's image to the generated barcode bitmap */
    protected fun showBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            val drawable = imageView.drawable
            // Smoothing is off so bar edges stay sharp when the bitmap is scaled.
            drawable.isFilterBitmap = false
        } else onFailure?.let {
            it()
        }
    }
}
