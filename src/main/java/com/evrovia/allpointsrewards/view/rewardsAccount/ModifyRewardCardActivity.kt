/*
 * Shows one reward card, passed in the launching intent as a CardData extra, and lets the user
 * delete it. onCreate sets up the toolbar and mixins, creates a Retrofit CardsService and fills
 * the description, image, barcode number, optional link and optional status views from the card.
 * The remove_card menu item opens a confirmation dialog whose positive button runs an Rx chain:
 * fetch the consumer guid, call deleteCard with connectivity retry behind a progress dialog, then
 * toast and finish. Pending subscriptions sit in one CompositeDisposable cleared in onDestroy, and
 * activity and permission results go to shared handlers.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ModifyRewardCardActivity : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity, MenuHost {
    companion object {
        // Request code derived from the companion's hash, kept within 16 bits
        val requestCode = hashCode() % 65535
    }

    /**
     * The three mixins are assigned in onCreate, so any mixin-based helper called before then
     * would hit an uninitialized lateinit property.
     */
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    /**
     * Nullable so the delete chain can turn a missing service into an error Single instead of a
     * crash.
     */
    private var cardsService: CardsService? = null
    private val disposables = CompositeDisposable()
    /**
     * Assigned only when the CARD_DATA extra is present, and read later by the link click listener
     * and the delete request.
     */
    private lateinit var cardData: CardData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_reward_card)

        toolbarMixin = ToolbarMixin(this)

        setupToolbar()
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }

        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        cardsService = (application as AllPointRewardsApplication).oniNetwork.retrofit.create(CardsService::class.java)

        // A local with the same name shadows the property, so the views below read the local and
        // the click listeners read the property.
        val cardData = intent.getParcelableExtra<CardData?>("CARD_DATA")
        if (cardData != null) {
            this.cardData = cardData

            findViewById<TextView>(ViewIds.description).text = cardData.description
            if (!cardData.mediaUrl.isNullOrBlank()) {
                Picasso.get().load(cardData.mediaUrl.ensureHttps().nullIfBlank()).into(findViewById<ImageView>(ViewIds.rewardCardImage))
            }
            findViewById<TextView>(ViewIds.barcodeNumber).text = cardData.number
            // A null link and a blank URL are treated alike: both hide the whole link row.
            if (!cardData.link?.url.isNullOrBlank()) {
                findViewById<TextView>(ViewIds.linkLabel).text = cardData.link?.label
                findViewById<LinearLayout>(ViewIds.link).setOnClickListener {
                    // The URL is read again when the row is tapped, not captured when the listener
                    // is set.
                    this.cardData.link?.url?.let { url -> WebViewActivity.startWithUrl(this, url) }
                }
            } else {
                findViewById<LinearLayout>(ViewIds.link).visibility = View.GONE
            }

            // The status block is filled only when fromName returns a CardStatus; an unknown or
            // null type leaves the status views untouched.
            CardStatus.fromName(cardData.status?.type)?.let { cardStatus ->
                val statusColor = ContextCompat.getColor(this, cardStatus.colorRes)
                findViewById<TextView>(ViewIds.linkStatus)?.setTextColor(statusColor)
                findViewById<TextView>(ViewIds.linkStatus)?.text = getString(cardStatus.titleRes)
                ContextCompat.getDrawable(this, cardStatus.iconRes)?.let { icon ->
                    val wrapped = DrawableCompat.wrap(icon)
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other users of the same icon resource.
                    DrawableCompat.setTint(wrapped.mutate(), statusColor)
                    findViewById<ImageView>(ViewIds.statusIcon).setImageDrawable(wrapped)
                }
                // The info text appears only with status text, and becomes tappable only when a
                // status URL is present as well.
                cardData.status?.text?.also { statusText ->
                    findViewById<TextView>(ViewIds.info).setTextColor(statusColor)
                    findViewById<TextView>(ViewIds.info).text = statusText
                    cardData.status?.url?.also { url ->
                        findViewById<TextView>(ViewIds.info)?.isClickable = true
                        findViewById<TextView>(ViewIds.info).setOnClickListener(
                            WebViewInfoClickListener(url, statusColor, this))
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // The caller receives RESULT_OK on every back press, whether or not the card changed.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Disposing the pending delete keeps its callbacks from touching a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.modify_reward_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Deletion happens only after the user confirms with the positive button; cancel just
        // closes the dialog.
        if (item.itemId == R.id.remove_card) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.remove_card_title))
                .setMessage(R.string.remove_card_message)
                .setPositiveButton(getString(R.string.remove)) { _, _ ->
                    var progressDialog: ProgressDialog? = null
                    // The guid feeds deleteCard together with the auth header, the stored user
                    // key, the raw card number and the card type; a missing user key, number or
                    // type is sent as an empty string.
                    disposables.add(consumerGuid().toSingle()
                        .flatMap { guid ->
                            cardsService?.deleteCard(
                                currentAuthHeader(),
                                LoggedInUserKey.load()?.userKey.orEmpty(),
                                guid,
                                cardData.rawNumber.orEmpty(),
                                cardData.cardType.orEmpty())
                                 ?.compose(applyConnectivityRetry()) ?: Single.error(Exception("cardsService is null"))
                        }
                        .compose(singleWithCallbacks(
                            { progressDialog = ProgressDialog.show(this, "", "Deleting...", true) },
                            { if (!isFinishing) progressDialog?.dismiss() }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                           // A successful delete closes the screen, so the caller sees the result
                           // set by finish rather than by onBackPressed.
                           Toast.makeText(this, getString(R.string.removed), Toast.LENGTH_LONG).show()
                            finish()
                        }, { t ->
                            // Hand the error to the shared error handler, if there is one
                            val option = Option.of(t)
                            // The error handler is applied only when the Option holds a throwable.
                            val errorHandler = buildErrorHandler()
                            val error = option.getOrNull()
                            if (error == null || errorHandler(error) == null) {
                                Option.none<Throwable>()
                            }
                        }))
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show()
        }

        // Every item, remove_card included, also goes to the superclass, whose return value is
        // passed back.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed to the shared settings handler, which matches them by request code.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed to the shared handler after the superclass has seen them.
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
