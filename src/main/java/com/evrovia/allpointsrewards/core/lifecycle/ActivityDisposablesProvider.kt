/*
 * Implementers supply locationMixin, and activityDisposables returns that same object by default;
 * all three aliases name this interface.
 */
package com.evrovia.allpointsrewards.core.lifecycle

interface ActivityDisposablesProvider {
    val locationMixin: ActivityDisposables
    val activityDisposables: ActivityDisposables get() = locationMixin
}

typealias HasLocationMixin = ActivityDisposablesProvider
typealias LocationMixinHost = ActivityDisposablesProvider
typealias LocationHost = ActivityDisposablesProvider
