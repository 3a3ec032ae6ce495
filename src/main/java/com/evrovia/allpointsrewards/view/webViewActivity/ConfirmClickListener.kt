/*
 * Confirms the held JsResult whenever the dialog button it is attached to is clicked.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.content.DialogInterface
import android.webkit.JsResult

internal class ConfirmClickListener(private val result: JsResult)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = result.confirm()
}
