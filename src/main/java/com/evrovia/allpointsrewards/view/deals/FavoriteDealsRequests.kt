/*
 * Builds the favorites fragment with its login id and fetches the user's favorite deals from the
 * backend. The request sends the optional location as latitude and longitude strings and retries
 * on connectivity problems through the calling fragment. Each response then passes through
 * oniErrorSingle, so the returned Single carries whatever that yields.
 */
package com.evrovia.allpointsrewards.view.deals

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import io.reactivex.Single

/**
 * Fetches favorite deals from backend API and returns result via Single<> wrapped FavoriteDealsResponse
 * @return Single<FavoriteDealsResponse>
 */
fun requestFavoriteDeals(
    fragment: Fragment,
    service: DealFavoritesService,
    loginId: String,
    location: Location?
): Single<FavoriteDealsResponse> = fetchFavoriteDeals(fragment, service, loginId, location)

object FavoriteDealsRequests {
// The "LOGIN_ID" key must match the one FavoriteDealsFragment reads, or the fragment throws when
// it starts loading.
fun newInstance(loginId: String) =
    FavoriteDealsFragment().apply {
        arguments = Bundle().apply {
            putString("LOGIN_ID", loginId)
        }
    }
}

/**
 * Gets favorite deals from the backend
 */
private fun fetchFavoriteDeals(
    fragment: Fragment,
    service: DealFavoritesService,
    loginId: String,
    location: Location?
) = service
    .getFavoriteDeals(
        GetFavoriteDealsBody(
            latitude = location?.latitude?.toString(),
            longitude = location?.longitude?.toString(),
        ),
    )
    .compose(fragment.applyConnectivityRetry())
    .flatMap { it.oniErrorSingle }
