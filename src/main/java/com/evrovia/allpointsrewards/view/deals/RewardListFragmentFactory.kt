/*
 * Creates the rewards fragment with its retailer id stored under AppRetailerId.
 */
package com.evrovia.allpointsrewards.view.deals

import android.os.Bundle

fun newInstance(retailerId: String?) = RewardListFragment().apply {
  arguments = Bundle().apply {
    putString("AppRetailerId", retailerId)
  }
}
