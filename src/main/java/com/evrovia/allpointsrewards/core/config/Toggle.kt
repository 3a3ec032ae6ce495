/*
 * Three-state feature switch; Default (2) defers to each feature's built-in setting.
 */
package com.evrovia.allpointsrewards.core.config

enum class Toggle(val code: Int) {
    On(1),
    Off(0),
    Default(2)
}
