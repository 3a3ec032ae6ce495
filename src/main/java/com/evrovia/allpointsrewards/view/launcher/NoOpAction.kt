/*
 * Callback that does nothing, for rows and results needing an action.
 */
package com.evrovia.allpointsrewards.view.launcher

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
