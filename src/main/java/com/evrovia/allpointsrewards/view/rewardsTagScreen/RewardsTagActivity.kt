/*
 * Loads the consumer's saved loyalty tags, shows them in a fragment, and saves an edited tag list
 * back to the server. onCreate sets up the toolbar, connectivity and location helpers, then
 * fetches consumer details through Retrofit. It caches the response in consumerDetails and hands
 * the comma-split tags to RewardsTagFragment. handleTags checks an edited list and calls
 * submitTags, which sends the cached details with the new tags and an optional location, then
 * reports the outcome in a dialog. On success the screen moves on through startNextActivity; the
 * single disposable field always holds the current request and is released in onDestroy.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.askLocationMaybe
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ConsumerDetailResponse
import com.evrovia.allpointsrewards.model.ConsumerRequest
import com.evrovia.allpointsrewards.model.ConsumerService
import com.evrovia.allpointsrewards.model.toConsumerRequest
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.form.hasEntries
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit
import java.util.ArrayList

class RewardsTagActivity : AppCompatActivity(),
    ActivityDisposablesProvider,
    HasConnectivity,
    MenuHost {
    companion object Launcher {
        /**
         * The isRegistration flag travels as the "showSkip" extra, and nextIntent is stored under
         * EXTRA_INTENT so startNextActivity can launch it later.
         */
        fun createIntent(context: Context, nextIntent: Intent? = null, isRegistration:Boolean = false): Intent {
            return Intent(context, RewardsTagActivity::class.java)
                .putExtra("showSkip", isRegistration)
                .putExtra(Intent.EXTRA_INTENT, nextIntent)
        }

        fun start(context: Context, isRegistration:Boolean = false, nextIntent: Intent? = null) {
            context.startActivity(
                createIntent(context, nextIntent, isRegistration)
            )
        }
    }

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    private lateinit var retrofit: Retrofit
    /**
     * Set in onCreate and replaced in submitTags, so at most one request from this screen is
     * subscribed at a time.
     */
    private lateinit var disposable: Disposable
    /**
     * Filled inside fetchConsumerDetails' map; it stays null until that fetch succeeds, and while
     * it is null handleTags submits nothing.
     */
    private var consumerDetails: ConsumerDetailResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards_tag)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        retrofit = AllPointRewardsApplication.instance.oniNetwork
            .retrofit
        // With no extras, or no "showSkip" key, this falls back to false.
        val showSkip = this.intent.extras?.getBoolean("showSkip") ?: false
        toolbarMixin = ToolbarMixin(this)
        setupToolbar {
            title = getString(R.string.rewards_tag)
            // In the registration flow the up arrow is hidden, so the user can't back out that
            // way.
            if (showSkip) setDisplayHomeAsUpEnabled(false)
        }
        // The result is observed on the main thread because the fragment transaction must run
        // there.
        disposable = fetchConsumerDetails()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(
                        R.id.fragmentContainer,
                        RewardsTagFragment.newInstance(showSkip, it)
                    )
                    .commit()
            }, {
                // The shared error handler closes this screen when its dialog is done
                val error = Option.fromThrowable(it)
                // If loading fails the screen has nothing to show, so it finishes once the error
                // dialog is dismissed.
                val errorHandler = buildErrorHandler(onDismiss = { finish() })
                error.getOrNull()?.let(errorHandler) ?: Option.empty()
            })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        when (item?.itemId) {
            android.R.id.home -> {
                // Up navigation behaves like the back button.
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onDestroy() {
        // Disposing here stops a running fetch or submit from touching the activity after it is
        // destroyed.
        disposable.dispose()
        super.onDestroy()
    }
    fun handleTags(tags: List<String>) {
        // For example, ["", " "] has no non-blank entries and shows the not-available dialog,
        // while ["A1", ""] is submitted.
        if (tags.filter { it.isNotBlank() }.hasEntries()) {
            consumerDetails?.let {
                submitTags(tags)
            }
        } else {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.reward_id_not_available))
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
    }

    /**
     * The map both caches the raw response and turns LoyaltyRFId into a list. For example,
     * "A1,,B2" becomes ["A1", "B2"], and a null field becomes an empty list.
     */
    private fun fetchConsumerDetails(): Single<ArrayList<String>> {
        return retrofit.create(ConsumerService::class.java)
            .getConsumerDetails(ConsumerRequest())
            .compose(applyConnectivityRetry())
            .map {
                consumerDetails = it
                ArrayList(it.LoyaltyRFId?.split(",")?.filter(String::isNotBlank) ?: emptyList())
            }
    }

    private fun submitTags(tags: List<String>) {
        // Shown while the update is running
        var progressDialog: ProgressDialog? = null
        // This releases the earlier subscription, either the finished fetch or a previous submit,
        // before the field is overwritten.
        disposable.dispose()

        // An empty location option leaves latitude and longitude null. The tags are re-filtered
        // and joined, so ["A1", "", "B2"] is sent as "A1,B2". The other consumer fields come from
        // the cached details.
        disposable = askLocationMaybe()
            .flatMap { option ->
                val location: Location? = option.getOrNull()
                val consumerService = retrofit.create(ConsumerService::class.java)
                consumerService.updateConsumer(
                    consumerDetails?.toConsumerRequest()?.copy(
                        LoyaltyRFId = tags.filter(String::isNotBlank).joinToString(","),
                        latitude = location?.latitude?.toString(),
                        longitude = location?.longitude?.toString()
                    ) ?: ConsumerRequest()
                )
                    .compose(applyConnectivityRetry())
                    .toMaybe()
            }
            .compose(
                maybeWithCallbacks({
                    // The first callback opens a non-cancellable progress dialog, and the second
                    // dismisses it.
                    progressDialog = ProgressDialog.show(
                        this,
                        "",
                        getString(R.string.submitting_tags),
                        true
                    )
                }, {
                    // Dismissing is skipped while the activity is finishing.
                    if (!this.isFinishing) {
                        progressDialog?.dismiss()
                    }
                })
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Success is a string read with toBoolean, so only "true" (in any letter case)
                // counts. A null or any other value takes the failure branch, which shows the
                // server's Message or a generic text.
                if ((it.Success?.toBoolean()) == true) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.your_profile_has_been_updated))
                        .setPositiveButton(
                            getString(R.string.ok),
                            { _, _ -> startNextActivity() })
                        .show()
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(it.Message ?: getString(R.string.something_went_wrong_message))
                        .setPositiveButton(
                            getString(R.string.ok),
                            null)
                        .show()
                }
            }, { throwable: Throwable ->
                val error = Option.fromThrowable(throwable)
                // Unlike the load failure in onCreate, this handler has no onDismiss, so the
                // screen stays open and the user can try again.
                val errorHandler = buildErrorHandler()
                error.getOrNull()?.let(errorHandler) ?: Option.empty()
            })

    }

    /**
     * Launches the intent passed through createIntent if there is one. The screen finishes either
     * way.
     */
    fun startNextActivity(view: View? = null) {
        (intent.extras?.get(Intent.EXTRA_INTENT) as? Intent)?.let { intent ->
            startActivity(intent)
        }
        finish()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the settings screen go to the shared location helpers, so the location
        // request started by askLocationMaybe can react to them.
        handleSettingsResult(this,requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded the same way, for the location request started by
        // askLocationMaybe.
        handlePermissionResult(this,requestCode, permissions, grantResults)
    }
}
