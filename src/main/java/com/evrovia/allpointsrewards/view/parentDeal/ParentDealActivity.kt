/*
 * Shows one parent deal from the "dealDetails" extra. When its user action is "shake", it hosts
 * the fragment from ShakeDealFragmentFactory. With no extra or any other action, it shows an
 * update-required dialog instead. A selected game type passes a login check and then a
 * claimability check before DealDetailScreen opens. The actionHandled flag holds off repeat
 * selections while a dialog is open.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.giant.R

/**
 * Domain activity for displaying a parent deal.
 *
 * Manages the display and loading of the parent deal's fragment.
 *
 */
internal class ParentDealActivity : AppCompatActivity(), GameTypeCallback {

    /**
     * Taken from the deal extra and forwarded as "dealId" to DealDetailScreen; stays null when the
     * extra is missing.
     */
    private var dealId: String? = null
    /**
     * Defaults to false when the response leaves it null, so the login gate is skipped.
     */
    private var loginRequired: Boolean = false
    /**
     * Defaults to false when the response leaves it null, which routes every selection to the
     * not-claimable dialog.
     */
    private var claimable: Boolean = false
    /**
     * Set by the first game-type selection so later ones are ignored; only the login and
     * not-claimable dialogs clear it on dismiss, while the success path finishes the screen
     * instead.
     */
    private var actionHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_deal)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        setSupportActionBar(toolbar)

        val dealDetails = intent.parcelableExtra<DealDetailsResponse>("dealDetails")

        if (dealDetails != null) {
            dealId = dealDetails.dealId
            loginRequired = dealDetails.loginRequired ?: false
            claimable = dealDetails.isClaimable ?: false
            // Lower-casing lets "Shake" or "SHAKE" match; a null userAction falls to else and
            // yields no fragment.
            val fragment = when (dealDetails.userAction?.toLowerCase()) {
                "shake" -> ShakeDealFragmentFactory.create(dealDetails)
                else -> null
            }

            // A null fragment means the action is unsupported, so control drops through to the
            // update dialog below.
            if (fragment != null) {
                // A recreated screen keeps the fragment it restored.
                if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                // Returning here keeps the update dialog from also showing over a supported deal.
                return
            }
        }

        // Reached with no extra or an unsupported action; the dialog's dismiss listener finishes
        // this screen.
        showUpdateRequiredDialog()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's back arrow acts like the back key; the super result is still returned for
        // other items.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showUpdateRequiredDialog() {
        val title = getString(R.string.update_required)
        val message = getString(R.string.update_required_message)
        createParentDealDialog(this, title, message)
            .setPositiveButton(getString(R.string.ok), null)
            .setNeutralButton(getString(R.string.update)) { _, _ ->
                try {
                    // Opens the market_url string with ACTION_VIEW; the toast covers devices with
                    // nothing to handle it.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.market_url))
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        getString(R.string.cannot_open_play_store),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setOnDismissListener { finish() }
            .show()
    }

    /**
     * Login is checked before claimability, so a logged-out user on a login-required, unclaimable
     * deal sees only the login dialog.
     */
    override fun onGameTypeSelected(gameType: String) {
        if (!actionHandled) {
            actionHandled = true
            if (loginRequired && !SessionPreferences.isLoggedIn()) {
                showLoginRequiredDialog()
            } else if (!claimable) {
                showNotClaimableDialog()
            } else {
                startActivity(
                    Intent(this, DealDetailScreen::class.java)
                        .putExtra("dealId", dealId)
                        .putExtra("isChildGameDeal", true)
                        .putExtra("gameType", gameType)
                )
                finish()
            }
        }
    }

    private fun showLoginRequiredDialog() {
        val title = getString(R.string.login_required)
        val message = getString(R.string.login_required_to_play)
        createParentDealDialog(this, title, message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                // Relaunch this screen after registration, without extras
                val extras = emptyArray<Pair<String, Any?>>()
                // The relaunch target is this activity; getRegisterIntent wraps it for after
                // registration.
                val intent = Intent(this, ParentDealActivity::class.java)
                if (extras.isNotEmpty()) {
                    putExtras(intent, *extras)
                }
                startActivity(getRegisterIntent(intent))
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .setOnDismissListener {
                // Both OK and Cancel dismiss the dialog, so either one lets the user pick a game
                // type again.
                actionHandled = false
            }
            .show()
    }

    private fun showNotClaimableDialog() {
        val title = getString(R.string.at_the_store_with_question_mark)
        val message = getString(R.string.not_claimable_message)
        createParentDealDialog(this, title, message)
            .setPositiveButton(getString(R.string.ok), null)
            .setOnDismissListener {
                // Reset before finishing, although the screen closes anyway on dismiss.
                actionHandled = false
                finish()
            }
            .show()
    }
}
