/*
 * ParentDealActivity implements this to act on a selected game type.
 */
package com.evrovia.allpointsrewards.view.parentDeal

internal interface GameTypeCallback {
    fun onGameTypeSelected(gameType: String)
}
