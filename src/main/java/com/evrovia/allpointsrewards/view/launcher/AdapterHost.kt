/*
 * Hosts expose a MapMenuHolder, also named mapMenuHolder or MapMenuHost.
 */
package com.evrovia.allpointsrewards.view.launcher

interface AdapterHost {
    val adapter: MapMenuHolder
    val mapMenuHolder: MapMenuHolder get() = adapter
}

typealias MapMenuHost = AdapterHost
