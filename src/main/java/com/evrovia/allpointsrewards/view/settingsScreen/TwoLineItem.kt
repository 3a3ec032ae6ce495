/*
 * Holds a tappable two-line settings row whose fields are all optional and settable.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class TwoLineItem : SettingsItem()  {
    var title: String? = null
    var text: String? = null
    var onClick: ((View) -> Unit)? = null
}
