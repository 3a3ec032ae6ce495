/*
 * Turns a Throwable from app work into a reaction for the user: a dialog, logging and, for an HTTP
 * 401, a full sign-out. Each handler is a function from Throwable to Option<Throwable>. It returns
 * an empty Option when it has dealt with the error, and the error itself when it does not
 * recognise it. buildErrorHandler chains the handlers in a fixed order: dismissal, location,
 * payment, form, SSL peer, certificate path, HTTP, then a generic handler that consumes whatever
 * is left, so the combined handler always returns an empty Option. Callers may pass their own
 * dialog function; otherwise a plain message dialog is shown, or an update dialog for the two
 * certificate handlers.
 */
package com.evrovia.allpointsrewards.error

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.login.LoginManager
import com.google.gson.GsonBuilder
import com.evrovia.allpointsrewards.core.lifecycle.LocationUnavailableException
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.option.toSome
import com.evrovia.allpointsrewards.view.clearCrashlyticsUser
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.DismissException
import com.evrovia.allpointsrewards.view.connectivity.showDialog
import com.evrovia.allpointsrewards.view.connectivity.showMessageDialog
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.PaymentException
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import retrofit2.HttpException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Consumes a DismissException by running onDismiss and showing no dialog; any other error is
 * passed on unchanged.
 */
fun handleDismissible(onDismiss: () -> Unit = {}): (error: Throwable) -> Option<Throwable> {
    return { error ->
        if (error is DismissException) {
            onDismiss()
            Option.none()
        } else {
            error.toSome()
        }
    }
}

fun Activity.handleLocationError(
        dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
        onDismiss: () -> Unit
): (error: Throwable) -> Option<Throwable> {
    return { error ->
        if (error is LocationUnavailableException) {
            // With no dialog from the caller, this falls back to a plain message dialog on this
            // Activity; the lambda's onDismiss parameter shadows the outer one but receives the
            // same value in the call below.
            val dialog = dialog ?: { message, onDismiss -> showMessageDialog(this, message, onDismiss) }
            dialog(getString(R.string.unable_to_get_location), onDismiss)
            Option.none()
        } else {
            error.toSome()
        }
    }
}

fun Activity.handlePaymentError(
        dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
        onDismiss: () -> Unit
): (error: Throwable) -> Option<Throwable> {
    return { error ->
        if (error is PaymentException) {
            val dialog = dialog ?: { message, onDismiss -> showMessageDialog(this, message, onDismiss) }
            // Uses the exception's own message when it has text, otherwise the generic
            // something-went-wrong string.
            dialog(error.message.nullIfBlank()
                    ?: getString(R.string.something_went_wrong_message), onDismiss)
            Option.none()
        } else {
            error.toSome()
        }
    }
}

/**
 * Only DialogException is consumed here; its message is shown, or the generic string when the
 * message is null or blank.
 */
fun Activity.handleFormError(
        dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
        onDismiss: () -> Unit
): (error: Throwable) -> Option<Throwable> {
    return { error ->
        if (error is DialogException) {
            val dialog = dialog ?: { message, onDismiss -> showMessageDialog(this, message, onDismiss) }
            dialog(error.message?.nullIfBlank()
                    ?: getString(R.string.something_went_wrong_message), onDismiss)
            Option.none()
        } else {
            error.toSome()
        }
    }
}

fun Activity.handleHttpError(
    dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
    onDismiss: () -> Unit
): (error: Throwable) -> Option<Throwable> {
    return { error ->
        if (error is HttpException) {
            val dialog = dialog ?: { message, onDismiss -> showMessageDialog(this, message, onDismiss) }
            // Branch order matters: 401 is tested before the range check, so it never reaches the
            // body parsing. For example, 503 goes to the generic-message branch and 404 to the
            // body-parsing branch.
            when (error.code()) {
                // A 401 tears down local session state before the user is asked to sign in again.
                401 -> {
                    clearCrashlyticsUser()
                    MixpanelEvent.SignOut.send()
                    // Analytics failures are swallowed so they cannot stop the sign-out steps that
                    // follow.
                    try {
                        Answers.getInstance().logCustom(CustomEvent("Logout By 401").putCustomAttribute("Login ID", LoggedInUserKey.load()?.userKey))
                    }catch (e:Exception){}
                    // Clears the in-memory session key, then pending notifications, then the
                    // stored session, and then signs out of Facebook.
                    AllPointRewardsApplication.setSessionKey(null)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                    SessionPreferences.clearSession()
                    //Logout facebook account
                    LoginManager.getInstance().logOut()
                    // The dashboard is opened only when this dialog is dismissed, after the
                    // caller's onDismiss has run.
                    dialog(getString(R.string.re_authentication_message)) {
                        onDismiss()
                        startActivity(Intent(this, MyDashboardScreen::class.java))
                    }
                    Option.none()
                }
                // Any code outside 400..499, such as 500 or 302, gets the generic message and is
                // logged; its body is never read.
                !in 400..499 -> {
                    dialog(getString(R.string.something_went_wrong_message), onDismiss)
                    error.printStackTrace()
                    logThrowable(error)
                    Option.none()
                }
                else   -> {
                    // The remaining 4xx codes read the response body and show its message when it
                    // parses as ErrorBody JSON. For example, {"message":"Card expired"} shows
                    // "Card expired", while a body of Bad input fails to parse and is shown as it
                    // is.
                    val gson = GsonBuilder().create()
                    var errorBody = try {
                        // A failure while reading the body yields null instead of throwing, which
                        // leads to the fallbacks below.
                        error.response()?.errorBody()?.string()
                    } catch (e1: Exception){ null }
                    // An unparseable body is shown as it is
                    errorBody = errorBody?.let {
                        try {
                            gson.fromJson(it, ErrorBody::class.java).message
                        } catch (e1: Exception) { it }
                    }
                    // Fallback order: body text (parsed or raw), then the HTTP status message,
                    // then the generic string.
                    dialog(errorBody?.nullIfBlank() ?: error.message().nullIfBlank()
                        ?: getString(R.string.something_went_wrong_message), onDismiss)
                    Option.none()
                }
            }
        } else error.toSome()
    }
}

/**
 * Catch-all handler: it logs every error it receives and always consumes it with the generic
 * message, so it must stay last in any chain.
 */
fun Activity.handleGenericError(
    dialog: ((message: String, onDismiss: () -> Unit) -> Unit)? = null,
    onDismiss: () -> Unit = {}
): (error: Throwable) -> Option<Throwable> {
    return { error ->
        error.printStackTrace()
        logThrowable(error)
        // The when has only an else branch, so every error type takes the same path.
        when (error) {
            else -> {
                val dialog = dialog ?: { message, onDismiss -> showMessageDialog(this, message, onDismiss) }
                dialog(getString(R.string.something_went_wrong_message), onDismiss)
                Option.none()
            }
        }
    }
}

/**
 * Each handler sees the error only if every earlier one passed it on. Once one returns empty, the
 * ?: Option.none() steps carry the empty result through to the end.
 */
fun Activity.buildErrorHandler(
        dialog: ((message: String, onDismiss: () -> Unit) -> Unit)? = null,
        onDismiss: () -> Unit = {}
): (error: Throwable) -> Option<Throwable> {
    // Each handler either consumes the error (empty result) or passes it on to the next one
    return { error ->
        val afterDismiss: Option<Throwable> = Option.of(error).getOrNull()?.let(handleDismissible(onDismiss)) ?: Option.none()
        val afterLocation: Option<Throwable> = afterDismiss.getOrNull()?.let(handleLocationError(dialog, onDismiss)) ?: Option.none()
        val afterPayment: Option<Throwable> = afterLocation.getOrNull()?.let(handlePaymentError(dialog, onDismiss)) ?: Option.none()
        val afterForm: Option<Throwable> = afterPayment.getOrNull()?.let(handleFormError(dialog, onDismiss)) ?: Option.none()
        // The certificate handlers run before the HTTP handler and the catch-all, so a wrapped SSL
        // failure gets the insecure-connection dialog instead of the generic one.
        val afterSsl: Option<Throwable> = afterForm.getOrNull()?.let(SslUnverifiedHandler(this, dialog, onDismiss)) ?: Option.none()
        val afterCertPath: Option<Throwable> = afterSsl.getOrNull()?.let(CertPathHandler(this, dialog, onDismiss)) ?: Option.none()
        val afterHttp: Option<Throwable> = afterCertPath.getOrNull()?.let(handleHttpError(dialog, onDismiss)) ?: Option.none()
        afterHttp.getOrNull()?.let(handleGenericError(dialog, onDismiss)) ?: Option.none()
    }
}

/**
 * Non-extension form for callers holding an Activity reference; it always uses the default dialog.
 */
fun buildErrorHandler(activity: Activity, onDismiss: () -> Unit = {}) = activity.buildErrorHandler(onDismiss = onDismiss)

/**
 * Standalone SSL handler with the default update dialog and a no-op dismiss callback.
 */
fun Activity.sslPeerUnverifiedHandler() = SslUnverifiedHandler(this, null, {})

fun Activity.certPathValidatorHandler() = CertPathHandler(this, null, {})

/**
 * Callable handler that searches an error's cause chain for SSLPeerUnverifiedException, so a
 * wrapped failure is still recognised.
 */
class SslUnverifiedHandler(
    private val activity: Activity,
    private val dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
    private val onDismiss: () -> Unit
): (Throwable) -> Option<Throwable> {

    override fun invoke(error: Throwable) = handleSslError(error)

    private fun handleSslError(error: Throwable): Option<Throwable> {
        var failure: Throwable? = error
        // Walks from the error down through its causes. For example, an IOException caused by
        // SSLPeerUnverifiedException is matched on the second pass. When nothing matches, the
        // original error is passed on, not the last cause.
        while (true) {
            when (failure) {
                // Reached end of failure chain
                null -> return Option.of(error)
                // Stops if an exception reports itself as its own cause, which would otherwise
                // loop forever.
                failure.cause -> return Option.of(error)
                // Continue looking through failure chain
                else -> {
                    if (failure is SSLPeerUnverifiedException) {
                        val exception = failure
                        // The default dialog here adds a button that opens the store listing,
                        // unlike the plain message dialog used by the other handlers.
                        val dialog = dialog ?: SslDialogShower(activity)
                        logThrowable(exception)
                        try {
                            Answers.getInstance().logCustom(CustomEvent("SSL Exception").putCustomAttribute("Login ID", LoggedInUserKey.load()?.userKey).putCustomAttribute("Error", exception.toString()))
                        }catch (e:Exception){}
                        dialog(activity.getString(R.string.insecure_connection_description), onDismiss)
                        exception.printStackTrace()
                        return Option.none()
                    }
                    // Moves one level down the cause chain; the loop ends at a null cause.
                    failure = failure.cause
                }
            }
        }
    }

    /**
     * Shows the insecure connection message with a button that opens the store listing.
     */
    private class SslDialogShower(
        private val activity: Activity
    ): (String, () -> Unit) -> Unit {

        override fun invoke(message: String, onDismiss: () -> Unit): Unit = showMessage(message, onDismiss)

        private fun showMessage(message: String, onDismiss: () -> Unit) {
            // The neutral button opens the market_url string as a view intent; the OK button has
            // no listener of its own.
            val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.connection_insecure)
                    .setMessage(message)
                    .setNeutralButton(R.string.check_for_update) { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_url))))
                    }
                    .setPositiveButton(R.string.ok, null)
            // The dialog is built here but handed to showDialog together with onDismiss, so the
            // caller's callback goes with it.
            showDialog(builder, onDismiss)
        }
    }
}

/**
 * Same cause-chain search as SslUnverifiedHandler, but it matches CertPathValidatorException and
 * logs under the same analytics event name.
 */
class CertPathHandler(
        private val activity: Activity,
        private val dialog: ((message: String, onDismiss: () -> Unit) -> Unit)?,
        private val onDismiss: () -> Unit
) : (Throwable) -> Option<Throwable> {

    override fun invoke(error: Throwable) = handleCertPathError(error)

    private fun handleCertPathError(error: Throwable): Option<Throwable> {
        var failure: Throwable? = error
        while (true) {
            when (failure) {
                // Reached end of failure chain
                null -> return Option.of(error)
                failure.cause -> return Option.of(error)
                // Continue looking through failure chain
                else -> {
                    if (failure is CertPathValidatorException) {
                        val exception = failure
                        // Falls back to the dialog with the update button when the caller gave no
                        // dialog function.
                        val dialog = dialog ?: CertDialogShower(activity)
                        logThrowable(exception)
                        try {
                            Answers.getInstance().logCustom(CustomEvent("SSL Exception").putCustomAttribute("Login ID", LoggedInUserKey.load()?.userKey).putCustomAttribute("Error", exception.toString()))
                        }catch (e:Exception){}
                        dialog(activity.getString(R.string.insecure_connection_description), onDismiss)
                        exception.printStackTrace()
                        return Option.none()
                    }
                    failure = failure.cause
                }
            }
        }
    }

    /**
     * Shows the insecure connection message with a button that opens the store listing.
     */
    private class CertDialogShower(
        private val activity: Activity
    ): (String, () -> Unit) -> Unit {

        override fun invoke(message: String, onDismiss: () -> Unit) = showMessage(message, onDismiss)

        private fun showMessage(message: String, onDismiss: () -> Unit) {
            // Same layout as the SSL dialog: the insecure-connection title, the message, a
            // store-link neutral button and a plain OK.
            val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.connection_insecure)
                    .setMessage(message)
                    .setNeutralButton(R.string.check_for_update) { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_url))))
                    }
                    .setPositiveButton(R.string.ok, null)
            showDialog(builder, onDismiss)
        }
    }
}
