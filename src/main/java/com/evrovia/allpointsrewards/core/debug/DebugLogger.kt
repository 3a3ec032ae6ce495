/*
 * Writes one fixed debug message to the Android log.
 */
package com.evrovia.allpointsrewards.core.debug

import android.util.Log

class DebugLogger{
  
    fun logMessage() {
		Log.d("Voltage Cup", "No Cup For You")
	}       
}
