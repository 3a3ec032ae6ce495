package com.evrovia.allpointsrewards.core.lifecycle

interface ActivityDisposablesProvider {
    fun getActivityDisposables(): ActivityDisposables
}
