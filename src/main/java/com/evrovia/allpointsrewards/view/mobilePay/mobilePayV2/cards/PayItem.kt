package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

/**
 * A page of the mobile pay card pager; CardPagerAdapter turns each kind into its fragment.
 */
sealed class PayItem(val title: String)
