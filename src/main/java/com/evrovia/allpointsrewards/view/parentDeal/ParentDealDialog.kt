/*
 * Wraps an AlertDialog.Builder behind a chainable API. Each setter forwards to the builder and
 * returns this wrapper, and show() builds and displays the dialog. One constructor sets a title
 * and message, the other only a message.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Utility class for building standardized dialog layouts for ParentDealActivity.
 *
 */
class ParentDealDialog {
    /**
     * Both constructors assign it, so the null-safe calls below always reach a builder.
     */
    private var builder: AlertDialog.Builder? = null

    constructor(context: Context, title: String, message: String) {
        builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
    }

    constructor(context: Context, message: String) {
        builder = AlertDialog.Builder(context).setMessage(message)
    }

    /**
     * A null listener leaves the button only dismissing the dialog.
     */
    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?): ParentDealDialog {
        builder?.setPositiveButton(text, listener)
        return this
    }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?): ParentDealDialog {
        builder?.setNegativeButton(text, listener)
        return this
    }

    fun setNeutralButton(text: String, listener: DialogInterface.OnClickListener?): ParentDealDialog {
        builder?.setNeutralButton(text, listener)
        return this
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): ParentDealDialog {
        builder?.setOnDismissListener(listener)
        return this
    }

    /**
     * Builds and shows the dialog; the builder's dismiss listener fires for any button press.
     */
    fun show() {
        builder?.show()
    }
}
