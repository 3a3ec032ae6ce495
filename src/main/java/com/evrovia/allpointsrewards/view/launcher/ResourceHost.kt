package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a ShareHolder through the shareToolbarMixin property.
 */
interface ResourceHost {
    val shareToolbarMixin: ShareHolder
    val shareMenu: ShareHolder get() = shareToolbarMixin
}

typealias ShareHost = ResourceHost
