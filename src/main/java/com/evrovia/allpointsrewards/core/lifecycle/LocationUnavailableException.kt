/*
 * Error from getLocation when getFreshLocation finds no qualifying fix.
 */
package com.evrovia.allpointsrewards.core.lifecycle

class LocationUnavailableException : Exception()
