/*
 * An open base type that each settings item class here extends, with no state of its own.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

open class SettingsItem
