/*
 * A text field that checks key events before the input method gets them. When the event passes its
 * check, it runs the optional onKeyPreIme callback and then hides the soft keyboard, using the
 * input method manager that every constructor fetches.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

class PlaceSearchEditText : AppCompatEditText {
    /**
     * When this is null, only the keyboard is hidden.
     */
    var onKeyPreIme: (() -> Unit)? = null

    /**
     * Each constructor looks this up from the view's context, so it is ready before any key event
     * arrives.
     */
    private val inputMethodManager: InputMethodManager

    constructor(context: Context) : super(context) {
        inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Back key released: notify the listener and hide the soft keyboard
        return if (event != null && event.action == KeyEvent.ACTION_UP && keyCode == 4) {
            onKeyPreIme?.invoke()
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            // Returning false leaves the event unconsumed, so normal dispatch still continues
            // after the keyboard is hidden.
            false
        } else {
            super.onKeyPreIme(keyCode, event)
        }
    }
}
