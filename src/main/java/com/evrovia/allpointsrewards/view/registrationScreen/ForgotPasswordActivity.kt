/*
 * Screen that asks for an email address and posts a password-recovery request for it. onCreate
 * binds the layout, the toolbar, the connectivity helper and an email prefilled from the
 * "validEmail" extra, then logs a select_content analytics event. Tapping the button validates the
 * email and, only on a valid result, sends the request through Retrofit. Each subscription goes
 * into a CompositeDisposable that onDestroy clears, so a reply that arrives after destruction is
 * not delivered. Success shows a dialog whose dismissal closes the screen, and failure is handed
 * to the shared error handler.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.v1Service.CommonService
import com.evrovia.allpointsrewards.model.v1Service.RecoverPasswordBody
import com.evrovia.allpointsrewards.model.v1Service.RecoverPasswordResponse
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.checkRootAndExit
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.forgot_password_activity.*
import retrofit2.Retrofit

class ForgotPasswordActivity : AppCompatActivity(), HasConnectivity, MenuHost {
  /**
   * Both mixins are lateinit and assigned in onCreate before setupToolbar and the connectivity
   * helpers use them.
   */
  override lateinit var toolbarMixin: ToolbarHolder
  override lateinit var connectivityMixin: ConnectivityHost
  private lateinit var retrofit: Retrofit
  private lateinit var compositeDisposable: CompositeDisposable

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.forgot_password_activity)

    toolbarMixin = ToolbarHolder(this@ForgotPasswordActivity)
    setupToolbar { title = getString(R.string.forgot_password) }

    connectivityMixin = ConnectivityHost(this)

    /* setup retrofit */
    retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit

    compositeDisposable = CompositeDisposable()

    // Null when the extra was not passed; it is handed to CountryLookup unchanged.
    val validEmail = intent.getStringExtra("validEmail")
    CountryLookup.bindEmailField(this, validEmail, input_email, input_layout_email)

    /* focus initially */
    input_email.requestFocus()

    /* set on click listeners on buttons */
    forgotPasswordButton.setOnClickListener { requestPasswordRecovery() }

    val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
    val params = Bundle().also {
      it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.forgotPasswordKey)
    }
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
  }

  override fun onStart() {
    super.onStart()

    // Runs on every start, including a return from the background, not just the first launch.
    checkRootAndExit()
  }

  override fun onDestroy() {
    // clear() disposes pending requests but leaves the container reusable.
    compositeDisposable.clear()
    super.onDestroy()
  }

  private fun requestPasswordRecovery() {
    // A Left result stops here without sending a request.
    when (CountryLookup.validateEmail(this, input_email, input_layout_email)) {
      is Either.Left -> Unit
      is Either.Right -> {
        // Null text becomes an empty string.
        val emailUsername = input_email.text?.toString() ?: ""

        // Kept as a var outside both callbacks so the second callback can dismiss the dialog the
        // first one created.
        var progressDialog: ProgressDialog? = null
        // The service proxy and request are built anew on each tap from the application's shared
        // Retrofit instance.
        val scheduledDisposable =
            retrofit
                .create(CommonService::class.java)
                .postRecoverPassword(
                    RecoverPasswordBody(
                        appRetailerId = retailerValue!!.toInt(), email = emailUsername))
                .compose(applyConnectivityRetry())
                .compose(
                    singleWithCallbacks(
                        {
                          // An indeterminate progress dialog with an empty title.
                          progressDialog = ProgressDialog.show(
                              this@ForgotPasswordActivity,
                              "",
                              getString(R.string.sending_password),
                              true
                          )
                        }, {
                          // Skips the dismissal once the activity is finishing.
                          if (!isFinishing) {
                            progressDialog?.dismiss()
                          }
                        }))
                /* need to observe on android main thread */
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recoverPasswordResponse: RecoverPasswordResponse ->

                  /* reset password success */
                  val alertDialog =
                      androidx.appcompat.app.AlertDialog.Builder(this@ForgotPasswordActivity)
                          .setMessage(recoverPasswordResponse.message.nullIfBlank()
                              ?: getString(R.string.request_password_successful))
                          .setPositiveButton(getString(R.string.ok), null)
                          .setOnDismissListener(object : DialogInterface.OnDismissListener {
                            // Pressing OK or cancelling the dialog closes the screen.
                            override fun onDismiss(dialog: DialogInterface?) {
                              finish()
                            }
                          })
                  alertDialog.show()
                }, { throwable ->

                  val appError = Option.fromThrowable(throwable)
                  val errorHandler = buildErrorHandler()
                  appError.getOrNull()?.let { errorHandler(it) } ?: Option.empty()
                })

        // Tracked so onDestroy can dispose it.
        compositeDisposable.add(scheduledDisposable)
      }
    }
  }
}
