/*
 * Rewards account types stored by code; Default (0) marks an absent value.
 */
package com.evrovia.allpointsrewards.core.config

enum class RewardsAccountState(val code: Int) {
    Card(3),
    Tag(2),
    Disabled(1),
    Default(0)
}
