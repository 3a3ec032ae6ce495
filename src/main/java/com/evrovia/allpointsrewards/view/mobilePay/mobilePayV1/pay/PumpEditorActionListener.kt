/*
 * Clears focus and hides the soft keyboard when the pump number field's Done action fires.
 * Returning false still lets the framework run its default handling for the action.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

class PumpEditorActionListener(private val manager: InputMethodManager) :
  TextView.OnEditorActionListener {
  override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    if(actionId == EditorInfo.IME_ACTION_DONE){
      textView!!.clearFocus()
      manager.hideSoftInputFromWindow(textView.windowToken, 0)
    }

    return false
  }
}
