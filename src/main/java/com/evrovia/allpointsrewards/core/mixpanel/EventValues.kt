/*
 * Holds fixed string constants used as property values, apart from the keys in EventProperties;
 * changing a string here changes what every caller sends.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object EventValues {
  const val rewardOffer = "Reward Offer"
  const val dealOffer = "Deal Offer"
  const val placeDetail = "Place Detail"
  const val dashboard = "Dashboard"
  const val deal = "Deal"
  const val reward = "Reward"
  const val catalogReward = "Catalog Reward"
  const val gameDeal = "Game Deal"
  const val sweepstakesDeal = "Sweepstakes Deal"
  const val APP = "App"
  const val android = "Android"
  const val IN_STORE_BARCODE = "In-store Barcode"
  const val EXTERNAL_FULFILMENT = "External Fulfilment"
  const val LOYALTY_REWARD = "Loyalty Reward"
}
