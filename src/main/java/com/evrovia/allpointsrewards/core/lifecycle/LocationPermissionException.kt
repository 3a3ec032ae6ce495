/*
 * Signalled by getLastLocationOption when fine-location permission is not granted.
 */
package com.evrovia.allpointsrewards.core.lifecycle

class LocationPermissionException : Exception()
