/*
 * Holds an activity and three mutable sets of pending MaybeEmitter<Unit> callbacks for settings,
 * permission and rationale results; LocationMixin is another name for the same class.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.MaybeEmitter

typealias LocationMixin = ActivityDisposables

class ActivityDisposables(val activity: AppCompatActivity) {
    val settingsCallbacks: MutableSet<MaybeEmitter<Unit>> = mutableSetOf()
    val permissionCallbacks: MutableSet<MaybeEmitter<Unit>> = mutableSetOf()
    val rationaleCallbacks: MutableSet<MaybeEmitter<Unit>> = mutableSetOf()
}
