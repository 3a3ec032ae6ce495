/*
 * A settings row with a title and an optional click handler, which may be null.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ClickableItem(val title: String, val onClick: ((v: View) -> Unit)? = null) : SettingsItem()
