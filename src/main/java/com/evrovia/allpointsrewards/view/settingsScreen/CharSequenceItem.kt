/*
 * A settings list entry showing a CharSequence, which may carry styled text.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class CharSequenceItem(val text: CharSequence) : SettingsItem()
