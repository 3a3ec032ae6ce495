/*
 * Throwable with no message or cause; it carries nothing beyond its type and stack trace.
 */
package com.evrovia.allpointsrewards.view.connectivity

class DismissException : Throwable()
