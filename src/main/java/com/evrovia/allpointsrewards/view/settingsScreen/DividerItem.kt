/*
 * A settings list entry type that carries no data of its own.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class DividerItem : SettingsItem()
