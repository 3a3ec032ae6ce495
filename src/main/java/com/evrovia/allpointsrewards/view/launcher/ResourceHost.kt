package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a ShareHolder through the resources2 property.
 */
interface ResourceHost {
    val resources2: ShareHolder
}
