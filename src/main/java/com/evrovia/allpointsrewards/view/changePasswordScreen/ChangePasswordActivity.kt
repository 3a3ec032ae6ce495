/*
 * Runs a password-change form: watchers check the current and new password fields as they are
 * edited, and the submit listener checks both again before sending anything. On a valid submit it
 * resolves the consumer guid, then sends a PUT with the current password and the new password
 * twice, with connectivity retry. A progress dialog is shown while the request is in flight.
 * Success stores the new password in session preferences and shows a dialog that closes the screen
 * when dismissed. Failures go either to a message dialog or to the shared error handler, and the
 * subscription is disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.changePasswordScreen

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.lifecycle.LocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.LocationMixinHost
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ChangePassword
import com.evrovia.allpointsrewards.model.ChangePasswordService
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults.rightUnit
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.form.validateCurrentPassword
import com.evrovia.allpointsrewards.view.registrationScreen.form.validateNewPassword
import com.evrovia.allpointsrewards.view.registrationScreen.form.watchCurrentPassword
import com.evrovia.allpointsrewards.view.registrationScreen.form.watchNewPassword
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_change_password.*
import retrofit2.HttpException
import retrofit2.Retrofit

class ChangePasswordActivity : AppCompatActivity(),
    LocationMixinHost,
    HasConnectivity,
    MenuHost {

    // ========
    // Mixins
    override lateinit var locationMixin : LocationMixin
    override lateinit var connectivityMixin: ConnectivityHost
    /**
     * Assigned in onCreate from the application's network object, so it must not be read before
     * onCreate runs.
     */
    lateinit var retrofit : Retrofit

    // ============
    // Life Cycle
    // ============

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // Both mixins are lateinit and must be assigned here first, because reading one before
        // assignment throws.
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityHost(this)
        // The service on the next line is built from this Retrofit instance, so this assignment
        // has to come first.
        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit

        val service = retrofit.create(ChangePasswordService::class.java)
        // Assigned before setupToolbar is called with this activity as the host.
        toolbarMixin = ToolbarHolder(this)
        setupToolbar(this) {
            title = getString(R.string.change_password)
        }

        watchCurrentPassword(this, input_current_password, input_layout_current_password)
        watchNewPassword(this, input_new_password, input_layout_new_password)
        // The listener keeps the activity and service so that each click can validate the fields
        // and submit the change.
        change_password_button.setOnClickListener(SubmitClickListener(this, service))
    }

    override fun onDestroy() {
        // Null until the first submit. Disposing stops delivery of a late response to a destroyed
        // activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so that the location mixin can react to results from the settings screen.
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Not cancelable, so only the OK button closes the dialog. onDismiss runs on that close, and
     * the success path uses it to finish the activity.
     */
    private fun showMessageDialog(message: String, onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .setOnDismissListener { onDismiss?.invoke() }
            .setCancelable(false)
            .show()
    }

    // ======
    // Menu
    // ======

    override lateinit var toolbarMixin : ToolbarHolder


    // =================================
    // <editor-fold desc="Change Password">
    private class SubmitClickListener(
        private val activity: ChangePasswordActivity,
        private val service : ChangePasswordService
    ) : View.OnClickListener {

        override fun onClick(v: View?) {

            // Each check only runs when the previous one succeeded
            val start = rightUnit()
            // start is always Right, so validation of the current password always runs. A Left
            // from any step is carried forward unchanged.
            val currentPasswordCheck = when (start) {
                is Either.Left -> start
                is Either.Right -> validateCurrentPassword(activity, activity.input_current_password, activity.input_layout_current_password)
            }
            val newPasswordCheck = when (currentPasswordCheck) {
                is Either.Left -> currentPasswordCheck
                is Either.Right -> validateNewPassword(activity, activity.input_new_password, activity.input_layout_new_password)
            }
            // The value of this when is not used. Only a Right result, meaning both fields are
            // valid, leads to a request.
            when (newPasswordCheck) {
                is Either.Left -> newPasswordCheck
                is Either.Right -> {
                    // Shared by the two callbacks: the first creates the dialog and the second
                    // dismisses it.
                    var progressDialog: ProgressDialog? = null
                    // Read once at click time, so the value sent to the server is the same value
                    // later saved to SessionPreferences.
                    val newPassword = activity.input_new_password.text.toString()
                    val options = activity.consumerGuid().toSingle()
                        .flatMap {guid ->
                            val auth = currentAuthHeader()
                            // Unlike the new password, this is read when the guid arrives, not at
                            // click time.
                            val currentPassword = activity.input_current_password.text.toString()
                            // The new password is passed in both the second and third positions of
                            // ChangePassword.
                            service.putPassword(auth, guid, ChangePassword(currentPassword, newPassword, newPassword))
                                .compose(activity.applyConnectivityRetry())
                    }
                    // Kept so that onDestroy can dispose the pending request.
                    activity.disposable = options
                        .compose(singleWithCallbacks({
                            val message = activity.getString(R.string.processing_with_ellipsis)
                            progressDialog = ProgressDialog.show(activity, "", message, true)

                        }, {
                            // Dismisses the dialog only when the activity is not finishing.
                            if(!activity.isFinishing) progressDialog?.dismiss()
                        }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {

                                // Saved before the confirmation dialog appears, so the stored
                                // password is already updated while the user reads it.
                                SessionPreferences.setPassword(newPassword)
                                activity.showMessageDialog(
                                    message = activity.getString(R.string.your_password_has_been_changed)
                                ) {
                                    activity.finish()
                                }

                            },
                            { throwable ->
                                val error = Option.of(throwable).getOrNull()
                                // Some(error) means the shared handler still has to deal with it,
                                // and none means nothing more is done. Examples: a 404 is shown as
                                // a message and becomes none. A 401 or 500 becomes Some and
                                // reaches the error handler. Note that 400 falls inside the first
                                // range.
                                val handled: Option<Throwable> = if (error != null) {
                                    // Redirects and client errors other than 401 are shown to the user as they are
                                    if (error is HttpException &&
                                        (error.code() in 300..400 || error.code() in 402..499)
                                    ) {
                                        // For an HttpException, message() is the status message
                                        // from the HTTP response.
                                        activity.showMessageDialog(message = error.message())
                                        Option.none<Throwable>()
                                    } else {
                                        Option.of(error)
                                    }
                                } else {
                                    Option.none<Throwable>()
                                }
                                val errorHandler = buildErrorHandler(activity)
                                // The handler is called only for errors that were not already
                                // shown, and its result is discarded.
                                handled.getOrNull()?.let { errorHandler(it) } ?: Option.none<Throwable>()
                            })
                    // Returned as the value of the Right branch, which is not used.
                    rightUnit()
                }
            }
        }
    }

    /**
     * Written by SubmitClickListener, which is nested in this class and can therefore set this
     * private field. Each new submit replaces the previous reference.
     */
    private var disposable: Disposable? = null
    // </editor-fold>
    // =================================

    companion object {
        /**
         * Opens the screen with a plain Intent that carries no extras.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ChangePasswordActivity::class.java))
        }
    }

}
