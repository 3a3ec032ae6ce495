package com.evrovia.allpointsrewards.core.lifecycle

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.MaybeEmitter as k

typealias LocationMixin = ActivityDisposables

class ActivityDisposables(val activity: AppCompatActivity) {
    val settingsCallbacks: MutableSet<k<Unit>> = mutableSetOf()
    val permissionCallbacks: MutableSet<k<Unit>> = mutableSetOf()
    val rationaleCallbacks: MutableSet<k<Unit>> = mutableSetOf()
}
