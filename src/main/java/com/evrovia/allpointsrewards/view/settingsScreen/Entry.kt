/*
 * A position paired with its text; the data class gives value equality.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

data class Entry(val position: Int, val text: String)
