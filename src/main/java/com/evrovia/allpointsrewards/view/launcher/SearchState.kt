/*
 * Holds a search's activity, result callback and pending request code.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity

class SearchState(val activity: Activity,
                  val callback: (String, String) -> Unit) {

    var requestCode: Int? = null
}
