/*
 * Holds the reward fetch apart from the visible detail fragment. requestCatalogReward pushes a
 * request, and the latest result is cached in a behavior subject that readers get through
 * catalogRewardResults. Each request is a Single mapped into Either, so failures arrive as values
 * and never end the result stream. switchOnNext drops the previous request whenever a new one is
 * pushed, so only the newest load is published.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.model.CatalogRewardsService
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class CatalogRewardRetainedFragment : Fragment() {

    private lateinit var onCreateDisposable: Disposable
    private lateinit var rewardsService: CatalogRewardsService
    /**
     * Each emission is one request stream. switchOnNext subscribes to the newest and disposes the
     * one before it.
     */
    private lateinit var catalogRewardRequestsSubject: PublishSubject<Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>>

    private lateinit var catalogRewardResultBehaviorSubject: BehaviorSubject<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>

    /**
     * Exposed only as an Observable, so readers cannot push results. A new subscriber gets the
     * last result at once, or waits if there is none yet.
     */
    val catalogRewardResults: Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>
        get() = catalogRewardResultBehaviorSubject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        rewardsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(CatalogRewardsService::class.java)

        catalogRewardRequestsSubject = PublishSubject.create()
        catalogRewardResultBehaviorSubject = BehaviorSubject.create()

        // Flatten the stream of request observables into the result subject
        onCreateDisposable = Observable.switchOnNext(catalogRewardRequestsSubject).subscribe {
            catalogRewardResultBehaviorSubject.onNext(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        onCreateDisposable.dispose()
    }

    fun requestCatalogReward(rewardId: String, location: Location) {
        val request = fetchRewards(rewardId, location)

        // onErrorReturn turns any fetch failure into Left, so the subject never receives onError
        // and stays usable for later refreshes. The location is paired with the response it
        // produced.
        val catalogRewardRequest = request
                .map<Either<Throwable, Pair<Location, CatalogRewardsResponse>>> { Either.right(Pair(location, it)) }
                .onErrorReturn { Either.left(it) }

        val requestObservable = catalogRewardRequest.toObservable()
        // This needs onCreate to have run first; otherwise the lateinit subject is not set and the
        // access throws.
        catalogRewardRequestsSubject.onNext(requestObservable)
    }


    /**
     * The user key is null when no logged-in key loads, and null is then sent as is. Latitude,
     * longitude and accuracy go as decimal strings, and the Single is composed with
     * connectivityDialogs.
     */
    private fun fetchRewards(rewardId: String, location: Location): Single<CatalogRewardsResponse> {
        val loggedInUserKey = LoggedInUserKey.load()

        return rewardsService
                .getRewards(
                        loggedInUserKey?.userKey,
                        rewardId,
                        location.latitude.toString(),
                        location.longitude.toString(),
                        location.accuracy.toString())
                .compose(connectivityDialogs())
    }
}
