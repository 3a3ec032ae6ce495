package com.evrovia.allpointsrewards.core.lifecycle

import androidx.appcompat.app.AppCompatActivity

import b.b.k

class ActivityDisposables(val activity: AppCompatActivity) {
    val subscriptions: MutableSet<k<Unit>> = mutableSetOf()
    val pendingSubscriptions: MutableSet<k<Unit>> = mutableSetOf()
    val completedSubscriptions: MutableSet<k<Unit>> = mutableSetOf()
}
