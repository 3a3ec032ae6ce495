/*
 * Shows a log-in screen that checks the email and then the password, then fetches the consumer
 * record using an auth header built from those credentials. onCreate sets up the views, toolbar,
 * connectivity helper and shared Retrofit instance, and logs an analytics event. The sign-in
 * button calls signIn, which passes validation through Either values so that a Left stops before
 * any network call. The request goes through connectivity retry and progress-dialog callbacks. On
 * the main thread it then saves the session, resets a notification preference and finishes with a
 * result. One CompositeDisposable holds the request and is cleared before each new request and in
 * onDestroy.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.network.buildAuthHeader
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.allpointsrewards.view.setCrashlyticsUser
import com.evrovia.allpointsrewards.view.toggleKeyboard
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Meets HasConnectivity and MenuHost by exposing the two lateinit mixins below, which onCreate
 * assigns before it sets up the toolbar or any request.
 */
class LoginActivity : AppCompatActivity(), HasConnectivity, MenuHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityHost

    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var inputLayoutEmail: TextInputLayout
    private lateinit var inputLayoutPassword: TextInputLayout
    private lateinit var forgotPassword: TextView
    private lateinit var signInButton: Button
    private lateinit var retrofit: Retrofit
    /**
     * Holds the subscription of the current sign-in request so it can be disposed on a repeat tap
     * or on destroy.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_activity)

        toolbarMixin = ToolbarMixin(this)
        setupToolbar(this) { title = getString(R.string.log_in) }

        connectivityMixin = ConnectivityHost(this)

        // Initialize
        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit
        compositeDisposable = CompositeDisposable()

        // The !! makes onCreate throw right away if login_activity lacks this view, and the same
        // holds for the lookups below.
        inputEmail = findViewById<TextInputEditText>(R.id.input_email)!!
        inputEmail.requestFocus()
        toggleKeyboard()

        signInButton = findViewById<Button>(R.id.sign_in_button)!!.apply {
            setOnClickListener {
                signIn()
            } 
        }

        inputPassword = findViewById<TextInputEditText>(R.id.input_password)!!
        inputLayoutPassword = findViewById<TextInputLayout>(R.id.input_layout_password)!!
        inputLayoutEmail = findViewById<TextInputLayout>(R.id.input_layout_email)!!

        forgotPassword =  findViewById<TextView>(R.id.forgot_password)!!.apply {

            setOnClickListener {
                // Before leaving for the forgot-password screen, the typed password and its error
                // are wiped, while the typed email text is passed along in the intent.
                inputPassword.text?.clear()
                inputLayoutPassword.error = null

                startActivity(getForgotPasswordIntent(this@LoginActivity, inputEmail.text.toString()))
                // Zero animation resources turn off the transition when the new screen opens.
                overridePendingTransition(0, 0)

            }
        }

        CountryLookup.bindEmailField(this, "", inputEmail, inputLayoutEmail)
        CountryLookup.setupPasswordInput(this, inputPassword, inputLayoutPassword)

        // Because onCreate runs again when the activity is recreated, this SELECT_CONTENT event
        // with the login content type is logged on each recreation too.
        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.loginKey)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Password validation runs only when email validation returns Right, so an invalid email never
     * reaches the password check or the network.
     */
    private fun signIn() {
        val start = CountryLookup.validateEmail(this, inputEmail, inputLayoutEmail)
        // A Left result stops the sign-in; a Right one continues it
        val validated = when (start) {
            is Either.Left -> start
            is Either.Right -> CountryLookup.validatePassword(this, inputPassword, inputLayoutPassword)
        }
        when (validated) {
            is Either.Left -> Unit
            is Either.Right -> {
                val email = inputEmail.text.toString()
                val password = inputPassword.text.toString()

                val request = retrofit.create(ConsumerService::class.java)
                // The dialog reference is captured by both callbacks: it is created when the
                // request is subscribed and dismissed when it finishes.
                var progressDialog: ProgressDialog? = null

                // Clearing disposes any earlier request, so tapping twice quickly leaves only the
                // newest call running.
                compositeDisposable.clear()

                // The credentials go into the request header; the request has no other input.
                val service = buildAuthHeader(email, password)
                request.getConsumer(service)
                    .compose(applyConnectivityRetry(this))
                    .compose(singleWithCallbacks(
                        onSubscribed = {
                            progressDialog = ProgressDialog.show(this, "", getString(R.string.signing_in), true)
                        },
                        onFinish = {
                            if (!isFinishing) {
                                // The dismiss is skipped once the activity is finishing.
                                progressDialog?.dismiss()
                            }
                        }
                    ))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        { result ->
                            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("login", null)
                            // The nullable ids go through ?.toString(), so a missing loginId or
                            // consumerId is stored as null rather than the text "null".
                            SessionPreferences.saveLoginSession(true, password, result.loginId?.toString(), result.consumerId?.toString(),
                                result.email, result.guid)
                            SessionPreferences.putUserPreference(this, result.firstName, "login_user_name")
                            
                            // Crashlytics gets the guid, the first and last names joined by a
                            // space, and the email.
                            setCrashlyticsUser(result.guid, "${result.firstName} ${result.lastName}", result.email)

                            // Reset the time until which sending notifications is dropped
                            val prefs: SharedPreferences = AllPointRewardsApplication.instance.defaultSharedPreferences
                            prefs.edit().putLong(getString(R.string.pref_drop_send_notification_until), 0).apply()

                            PushNotificationTokenService.delete(this)

                            // extraIntent is non-null only when the launching intent has
                            // skipStartsNextIntent set to true and its EXTRA_INTENT extra is an
                            // Intent; if the flag is missing, takeIf yields null and so does the
                            // whole chain.
                            val extraIntent = intent.takeIf { it.getBooleanExtra("skipStartsNextIntent", false) }?.extras?.get(Intent.EXTRA_INTENT) as? Intent
                            // The result code is the ordinal of RegisterResult.Registered, and the
                            // returned data carries loginId as a string, which may be null.
                            finishWithResult(extraIntent, RegisterResult.Registered.ordinal,
                                Intent().putExtra("loginId", result.loginId?.toString()))
                            overridePendingTransition(0, 0)
                            MixpanelEvent.SignIn.send()
                        },
                        { throwable ->
                            val mapped = Option.of(throwable).getOrNull()?.let { t ->
                                Option.of(if (t is HttpException && t.code() == 401) {
                                    DialogException(getString(R.string.invalid_user))
                                } else {
                                    t
                                })
                            } ?: Option.none()
                            // A fresh handler is built for each failure and is tied to this
                            // activity.
                            val errorHandler = buildErrorHandler(this)
                            mapped.getOrNull()?.let { errorHandler(it) } ?: Option.none()
                        }
                    )
                    .let { compositeDisposable.add(it) }
                EitherDefaults.unit
            }
        }
    }

    override fun onDestroy() {
        // Disposing here, before super.onDestroy, stops a pending response from running its
        // callbacks against a destroyed activity.
        compositeDisposable.clear()
        super.onDestroy()
    }


}
