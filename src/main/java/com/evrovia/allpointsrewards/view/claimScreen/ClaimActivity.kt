package com.evrovia.allpointsrewards.view.claimScreen

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.model.PostDealClaim
import com.evrovia.allpointsrewards.model.PostRewardClaim
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Posts the claim its caller asked for (a deal, a reward, or a catalog reward item) and shows the
 * claimed barcodes in a ClaimFragment. The screen is kept on while the claim timer runs.
 */
class ClaimActivity : AppCompatActivity(), HasConnectivity {

    override lateinit var connectivityMixin: ConnectivityHost

    var wakeLock: PowerManager.WakeLock? = null
    // The dialog this screen has open, dismissed by ClaimFragment when the claim expires.
    var alertDialog: AlertDialog? = null
    // Releases the wake lock; run by ClaimFragment when the timer ends and by onDestroy.
    var onDestroyAction: (() -> Unit)? = null

    private var disposable: Disposable? = null
    // The posted claim, handed to a screen recreated while it is still in flight.
    private var claimRequest: Single<ClaimData>? = null

    override fun onRetainCustomNonConfigurationInstance(): Any? =
            claimRequest.takeIf { supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim)
        connectivityMixin = ConnectivityHost(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "allpoints:claim")
        onDestroyAction = { wakeLock?.takeIf { it.isHeld }?.release() }

        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val pendingClaim = lastCustomNonConfigurationInstance as Single<ClaimData>?
        // A recreated screen keeps the ClaimFragment it already shows, and a claim still in flight
        // is awaited; the claim is not posted again.
        if (savedInstanceState != null && pendingClaim == null) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            return
        }

        val claimsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(ClaimsService::class.java)
        val location = intent.getParcelableExtra<Location>("location")
        val latitude = location?.latitude?.toString() ?: intent.getStringExtra("latitude")
        val longitude = location?.longitude?.toString() ?: intent.getStringExtra("longitude")
        val accuracy = location?.accuracy?.toString() ?: intent.getStringExtra("accuracy")
        val deal = intent.getParcelableExtra<DealDetailsResponse>("DealDetailsResponse")
        val reward = intent.getParcelableExtra<RewardDetails>("rewardDetails")
        val catalogId = intent.getStringExtra("catalogId")

        val claimId: String?
        val claimType: String?
        val claim: Single<ClaimData> = when {
            deal != null -> {
                claimId = deal.dealId
                claimType = intent.getStringExtra("offerType") ?: EventValues.deal
                PostDealClaim(claimsService, deal.dealId!!, latitude, longitude, accuracy)
            }
            reward != null -> {
                claimId = reward.rewardId
                claimType = EventValues.reward
                PostRewardClaim(claimsService, reward.rewardId!!, reward.rewardEarnedId ?: "", latitude, longitude, accuracy)
            }
            else -> {
                claimId = intent.getStringExtra("rewardId")
                claimType = intent.getStringExtra("offerType") ?: EventValues.catalogReward
                PostCatalogRewardClaim(claimsService, claimId!!, catalogId!!, latitude, longitude, accuracy)
            }
        }

        disposable = (pendingClaim ?: claim.cache()).also { claimRequest = it }.subscribe({ claimData ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, ClaimFragment.newInstance(claimData, claimType, claimId, catalogId))
                    .commit()
            // The server may ask for a confirmation dialog on top of the barcodes.
            if (claimData.showCustomDialog == true) {
                alertDialog = AlertDialog.Builder(this)
                        .setTitle(claimData.confirmationDialog?.title)
                        .setMessage(claimData.confirmationDialog?.message)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show()
            }
        }, { error ->
            // A refused claim shows the error and closes the screen when it is dismissed.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            buildErrorHandler(onDismiss = { finish() })(error)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposable?.dispose()
        alertDialog?.dismiss()
        onDestroyAction?.invoke()
        super.onDestroy()
    }
}
