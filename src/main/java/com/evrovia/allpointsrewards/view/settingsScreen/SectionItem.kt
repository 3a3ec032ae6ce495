/*
 * A titled settings group with entries, a mutable selected position and an optional click
 * callback.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class SectionItem(val title: String, var selectedPosition: Int, val entries: List<Entry>, val onEntryClick: ((View, Entry) -> Unit)?) : SettingsItem()
