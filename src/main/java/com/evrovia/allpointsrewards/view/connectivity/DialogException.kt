/*
 * Throwable that carries a message plus an optional code string, either of which may be null.
 */
package com.evrovia.allpointsrewards.view.connectivity

class DialogException (message: String?, val code : String? = null) : Throwable(message)
