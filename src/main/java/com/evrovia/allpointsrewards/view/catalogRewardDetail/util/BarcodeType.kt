/*
 * Maps barcode labels to encoder formats. Several labels share EAN_13 or CODE_128, and PLU has no
 * format. fromLabel returns the first entry whose label equals the given string, or null when none
 * does, including for null input.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import com.google.zxing.BarcodeFormat

enum class BarcodeType(val label: String, val format: BarcodeFormat?) {
        UPC("UPC", BarcodeFormat.EAN_13),
        EAN13("EAN-13", BarcodeFormat.EAN_13),
        GS1("GS1", BarcodeFormat.EAN_13),
        PLU("PLU", null),
        GTIN13("GTIN-13", BarcodeFormat.EAN_13),
        GS1128GSRN("GS1-128-GSRN", BarcodeFormat.CODE_128),
        CODE128("CODE-128", BarcodeFormat.CODE_128),
        QR("QR_CODE", BarcodeFormat.QR_CODE),
        ;

        companion object {
                fun fromLabel(s: String?): BarcodeType? =
                        values().find { it.label == s }
        }
}
