/*
 * Builds an alert dialog that cannot be cancelled and shows two or three buttons, passing each
 * button tap to a Listener. Callers set the texts and the listener through create before showing
 * it. The framework later calls onCreateDialog, which reads those fields into an
 * AlertDialog.Builder. onCreateView also turns off closing by an outside touch. When the view is
 * destroyed, the cache map is cleared.
 */
package com.evrovia.allpointsrewards.core.feedback

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Texts and listener live in plain fields set by create, not in arguments. retainInstance keeps
 * this instance across configuration changes, so they persist.
 */
class FeedbackDialog : DialogFragment() {
    /**
     * Each callback receives this fragment, so the caller can dismiss it or act on it.
     */
    interface Listener {
        fun onPositive(dialog: DialogFragment)
        fun onNegative(dialog: DialogFragment)
        fun onNeutral(dialog: DialogFragment)
    }
	private var cache: HashMap<String, Any>? = null
    private var title: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var neutralText: String? = null
    private var listener: Listener? = null

    companion object {
        /**
         * Use create rather than the bare constructor, since only create fills in the title, the
         * texts and the listener. Without it they stay null.
         */
        fun create(title: String, positiveButton: String, negativeButton: String, neutralButton: String?, listener: Listener) : FeedbackDialog {
            val dialog = FeedbackDialog()
            dialog.title = title
            dialog.positiveText = positiveButton
            dialog.negativeText = negativeButton

            // A null neutral text leaves the field null, so onCreateDialog adds no third button.
            if (neutralButton != null)
                dialog.neutralText = neutralButton

            dialog.listener = listener
            return dialog
        }
    }
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		retainInstance = true
	}
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment is detached. The framework calls onCreateDialog only while
        // the fragment is attached to an activity.
        val builder = AlertDialog.Builder(activity!!)
                .setTitle(title)
				.setCancelable(false)
				.setPositiveButton(positiveText, { _, _ -> listener?.onPositive(this) })
                .setNegativeButton(negativeText, { _, _ -> listener?.onNegative(this) })

        if (neutralText != null) {
            builder.setNeutralButton(neutralText, { _, _ -> listener?.onNeutral(this) })
        }
        return builder.create()
    }
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Outside touches must not dismiss it, matching setCancelable(false).
		dialog?.setCanceledOnTouchOutside(false)
		return super.onCreateView(inflater, container, savedInstanceState)
	}
	
	fun clearCache() {
		cache?.clear()
	}
    /**
     * Calls clearCache after the base teardown each time the dialog's view is destroyed.
     */
    override fun onDestroyView() {
		super.onDestroyView()
		clearCache()
	}
}
