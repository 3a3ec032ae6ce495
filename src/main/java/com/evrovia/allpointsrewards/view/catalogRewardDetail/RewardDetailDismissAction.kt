package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.giant.R

/**
 * Asks the reward detail fragment to request location again. Nothing happens when the fragment in
 * that container is not a CatalogRewardDetailFragment.
 */
internal class RewardDetailDismissAction(private val consumer: ClaimResultConsumer) : () -> Unit {

    override fun invoke() {
        dismissRewardDetail()
    }

    fun dismissRewardDetail() {
        consumer.fragment.requireActivity()
                .run { supportFragmentManager.findFragmentById(R.id.reward_detail_fragment) }
                .let { (it as? CatalogRewardDetailFragment)?.requestLocation() }
    }
}
