/*
 * Holds a settings switch row's labels, its current state and an optional change callback.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ToggleItem(
    val title: String,
    val text: String,
    var checked: Boolean,
    val onCheckedChange: ((View, Boolean) -> Unit)?
) : SettingsItem()
