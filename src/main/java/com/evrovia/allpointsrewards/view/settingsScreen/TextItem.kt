/*
 * A settings list entry that holds a single plain String.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class TextItem(val text: String) : SettingsItem()
