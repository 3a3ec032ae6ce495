/*
 * Mobile Pay versions stored by code; Default (0) marks an absent value.
 */
package com.evrovia.allpointsrewards.core.config

enum class MobilePayVersion(val code: Int) {
    V1(1),
    V2(2),
    Default(0)
}
