/*
 * An AppCompatEditText with three constructors, each fetching the InputMethodManager from the
 * view's context so that onKeyPreIme can use it later. onKeyPreIme intercepts only the release of
 * the back key and hands every other key event to the superclass.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Clears focus and hides the soft keyboard when the back key is released.
 */
class PumpMyEditText : AppCompatEditText {
    /**
     * Assigned in each constructor, because a val with no initializer must be set exactly once on
     * every construction path.
     */
    private val inputMethodManager: InputMethodManager

    constructor(context: Context) : super(context) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_UP is matched, so the back key's ACTION_DOWN still goes to super; a null
        // event falls through to super as well.
        return if (event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus()
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            // Returning true marks this back release as handled here.
            true
        } else {
            super.onKeyPreIme(keyCode, event)
        }
    }
}
