/*
 * Exception subclass that carries only a message, with no cause.
 */
package com.evrovia.allpointsrewards.core.geofence.services

class GeofenceException(message: String) : Exception(message)
