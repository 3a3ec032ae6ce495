/*
 * Declares the contract for activities that expose a mobile ID menu controller.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

interface CardDataProvider {
    var mobileIdToolbarMixin: MobileIdMenuController
}
