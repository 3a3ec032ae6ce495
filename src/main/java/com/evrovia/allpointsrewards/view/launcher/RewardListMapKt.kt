/*
 * Turns a reward list response into the rows of one RowAdapter. For each non-null reward type, it
 * adds a title row when the type has a name, then one row per non-null reward.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.rx.bindFirstTwo
import com.evrovia.allpointsrewards.view.RowAdapter

fun buildRewardItems(activity: Activity, rewardTypesResponse: RewardListResponse,
                              origin: String?): RowAdapter {

    // A null type list or null reward list contributes no rows. For example, a named type with 2
    // rewards plus an unnamed type with 1 reward gives 4 rows: title, reward, reward, reward.
    val rewardTypes = rewardTypesResponse.rewardType?.filterNotNull().orEmpty()

    val adapterList = rewardTypes.flatMap { rewardType ->
        val sectionTitle =
                rewardType.typeName?.let(::SectionTitleAdapter)
                        ?.let(::listOf)
                        .orEmpty()
        val adapterList =
            rewardType.rewardList
                ?.reward
                ?.filterNotNull()
                .orEmpty()
                .map(::RewardListAdapter.bindFirstTwo(activity, origin))

        listOf(sectionTitle, adapterList).flatten()

    }
    return RowAdapter(adapterList)
}
