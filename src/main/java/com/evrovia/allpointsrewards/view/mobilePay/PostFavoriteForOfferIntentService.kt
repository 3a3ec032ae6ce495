/*
 * Sends a deal's favourite flag to the server from a background IntentService. start packs the
 * deal id and flag into an intent. onCreate builds the DealFavoritesService from the application's
 * Retrofit instance before any intent is handled. onHandleIntent checks the action and passes the
 * extras to postFavorite, which builds the request body with the retailer id and the stored user
 * key and waits for the call to finish.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.SetFavoriteBody
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.giant.R

private const val ACTION_POST_FAVORITE = "com.evrovia.giant.view.mobilePay.action.SET_FAVORITE"

private const val EXTRA_DEAL_ID = "com.evrovia.giant.view.mobilePay.extra.DEAL_ID"
private const val EXTRA_IS_FAVORITE = "com.evrovia.giant.view.mobilePay.extra.IS_FAVORITE"

class PostFavoriteForOfferIntentService : IntentService(PostFavoriteForOfferIntentService::class.java.simpleName) {
    companion object Starter {

        /**
         * Starts this service to perform a setFavorite action with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        fun start(context: Context, dealId: String, isFavorite: Boolean?) {
            val intent = Intent(context, PostFavoriteForOfferIntentService::class.java).apply {
                action = ACTION_POST_FAVORITE
                putExtra(EXTRA_DEAL_ID, dealId)
                // A null isFavorite does not arrive as null: onHandleIntent reads it with
                // getBooleanExtra, whose default turns it into false.
                putExtra(EXTRA_IS_FAVORITE, isFavorite)
            }
            context.startService(intent)
        }
    }

    private lateinit var dealFavorites: DealFavoritesService

    override fun onCreate() {
        super.onCreate()
        val app = application as AllPointRewardsApplication
        dealFavorites = app.oniNetwork.retrofit.create(DealFavoritesService::class.java)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // Intents with any other action are ignored.
        if (ACTION_POST_FAVORITE == intent.action) {
            val dealId = intent.stringExtra(EXTRA_DEAL_ID)
            // A missing deal id is sent as an empty string.
            postFavorite(dealId ?: "", intent.getBooleanExtra(EXTRA_IS_FAVORITE, false))
        }
    }
    private fun postFavorite(dealId: String, isFavorite: Boolean?) {
        try {
            val setAsFavorite = isFavorite.toString()
            val retailerId = getString(R.string.app_retailer_value)
            // With no stored logged-in user key, an empty key is sent.
            val userKey = LoggedInUserKey.load()?.userKey ?: ""
            val body = SetFavoriteBody(dealId, setAsFavorite, retailerId, userKey)
            // IntentService runs onHandleIntent on its worker thread, so blocking here does not
            // stall the main thread. Any failure is logged and dropped, with no retry.
            dealFavorites.setDealFavorite(body).blockingGet()
        } catch (thrown: Throwable) {
            thrown.logThrowable()
        }
    }

}
