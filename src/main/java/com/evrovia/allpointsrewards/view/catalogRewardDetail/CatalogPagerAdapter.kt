/*
 * Pages through the items of one catalog reward, with one CatalogRewardItemFragment per item. It
 * subscribes to the result stream as soon as it is constructed. Each successful result replaces
 * the cached location, reward id, claim-radius flag and item list, then refreshes the pager. An
 * error result leaves the previous state unchanged.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.rx.either.Either
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class CatalogPagerAdapter(
    fm: FragmentManager,
    observable: Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>
) : FragmentStatePagerAdapter(fm) {

    private var location: Location? = null
    private var rewardId: String? = null
    private var withinClaimRadius: Boolean? = null
    private var rewardItems: List<CatalogRewardItem> = listOf()

    val compositeDisposable: Disposable = observable.subscribe { result ->
        result.map { (location, catalogRewardsResponse) ->
            this.location = location
            rewardId = catalogRewardsResponse.id
            // A missing flag is treated as outside the claim radius.
            withinClaimRadius = catalogRewardsResponse.withinClaimRadius ?: false
            // Items are kept only when the reward has an id, and only items with a non-null id are
            // kept. So the list is empty unless rewardId was set.
            rewardItems =
                if (rewardId != null) catalogRewardsResponse.rewardItems?.toList()?.filter { it.id != null } ?: listOf()
                else listOf()
            notifyDataSetChanged()
        }.fold({ /* Pass, nothing was found */ }) { /* Pass, navigating away */ }
    }

    override fun getCount(): Int {
        return rewardItems.count()
    }

    override fun getItem(position: Int): Fragment {
        val catalogRewardsItem = rewardItems[position]
        // These `!!` reads rely on that rule. A non-empty list exists only after a successful
        // result has set rewardId, location and withinClaimRadius together.
        return CatalogRewardItemFragment.newInstance(catalogRewardsItem, rewardId!!, location!!, withinClaimRadius!!)
    }
}
