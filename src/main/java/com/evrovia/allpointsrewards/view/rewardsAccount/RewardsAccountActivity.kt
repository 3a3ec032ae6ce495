/*
 * Screen that lists the user's reward cards. onCreate sets the layout, creates the three mixins,
 * sets up the toolbar and logs an analytics event. Each onResume reloads the cards, hiding the
 * list behind a progress bar until the result arrives, then builds the rows; onPause disposes that
 * load. Because loading happens on every resume, returning from the add or modify screens shows
 * fresh card data.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class RewardsAccountActivity : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity,
        NavigationHost {
    /**
     * These lateinit mixins are only assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    override lateinit var toolbarMixin: ToolbarMixin

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, RewardsAccountActivity::class.java))
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView

    /**
     * Assigned in onResume and disposed in onPause, so each foreground period owns exactly one
     * load.
     */
    private lateinit var disposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards_account)

        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        toolbarMixin = ToolbarMixin(this)

        setupToolbar()

        progressBar = findViewById(R.id.progressBar)!!
        recyclerView = findViewById(R.id.recyclerView)!!
        // Logged in onCreate, so the event fires again whenever the activity is recreated.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.rewardsAccountKey)
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    override fun onResume() {
        super.onResume()

        // The first callback shows the spinner and makes the list transparent; the second hides
        // the spinner and fades the list in over the platform's short animation time.
        disposable = getCardsData()
                .compose(singleWithCallbacks({
                    progressBar.visibility = View.VISIBLE
                    recyclerView.alpha = 0f
                }, {
                    progressBar.visibility = View.GONE
                    recyclerView.animate()
                            ?.alpha(1f)
                            ?.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cardData ->
                    fun isMobileId(card: CardData?): Boolean = card
                            ?.cardType
                            ?.equals("MOBILE_ID", ignoreCase = true)
                            ?: false

                    // The mobile id card is shown above the info row, only when the feature is enabled
                    val mobileIdCard = unitIf(isMobileIdEnabled)
                            ?.let { cardData?.firstOrNull { isMobileId(it) } }
                            ?.let { RewardCardAdapter(this, it) }

                    // Rows are ordered as the mobile id card (if any), the info row, then every
                    // other card. For cards [MOBILE_ID A, B, C] with the feature on, the rows are
                    // [A, info, B, C]; with it off they are [info, B, C]. Any mobile id card after
                    // the first is never shown.
                    val elements = listOf(listOfNotNull(mobileIdCard, InfoListItem(getString(R.string.loyalty_cards), getString(R.string.rewards_account_info, getString(R.string.app_name)))),
                            cardData.filterNot { isMobileId(it) }
                                    .map { CardListItem(this, it) })
                            .flatten()

                    // A new adapter replaces the old one on each successful load, so no previous
                    // rows are kept.
                    recyclerView.adapter = RowAdapter(elements)
                }, {
                    val error = Option.of(it)
                    // Dismissing the error closes the screen, since the handler's onDismiss
                    // finishes the activity.
                    val errorHandler = buildErrorHandler(onDismiss = { this.finish() })
                    error.getOrNull()?.let(errorHandler) ?: Option.none()
                })

    }

    override fun onPause() {
        super.onPause()
        // Disposing stops an in-flight load, so its callbacks cannot update the views once the
        // screen has paused.
        disposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also passed to handleSettingsResult, whatever its request code.
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is also passed to handlePermissionResult after the base
        // handling.
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }
}
