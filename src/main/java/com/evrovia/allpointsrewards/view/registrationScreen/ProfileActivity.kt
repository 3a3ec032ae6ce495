/*
 * Runs the profile form in two modes: sign-up creates a consumer, and edit loads the current
 * consumer into the form and saves changes. In edit mode, onCreate fetches the profile and maps it
 * through ConsumerToFormMapper into form data. On submit, the form is validated and connectivity
 * is checked. EmailDomainValidator then looks up MX records for the email domain off the main
 * thread, and only a non-empty record list lets the chain go on to PostConsumerCall, or to
 * PutConsumerCall after the stored consumer GUID is read. The dialog helpers share one ObjectRef,
 * so the dialog shown at the start is the one dismissed later.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.os.Build
import android.view.Gravity
import android.widget.TextView
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.network.buildAuthHeader
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.model.v1Service.ConsumerBody
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationSetting
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.RestrictionSetting
import com.evrovia.allpointsrewards.model.v1Service.RestrictionType
import com.evrovia.allpointsrewards.model.v1Service.findRestrictions
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.connectivityCheck
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.connectivity.fetchProfile
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.connectivity.showMessageDialog
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.finishWithResult
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.form.ProfileData
import com.evrovia.allpointsrewards.view.setCrashlyticsUser
import com.evrovia.giant.R
import kotlin.jvm.internal.Ref.ObjectRef
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.MXRecord
import org.xbill.DNS.Type

internal class ProfileActivity : RegistrationBaseActivity() {

    /**
     * Sign-up is the default. Only a ProfileKey extra equal to ProfileMode.Edit.toString() selects
     * edit mode, so a missing extra (null) also means sign-up. It is lazy, so intent is read only
     * after the activity exists.
     */
    private val signUp by lazy { intent.getStringExtra("ProfileKey") != ProfileMode.Edit.toString() }
    /**
     * Retrofit client for the consumer endpoints, built on first use and shared by both submit
     * paths.
     */
    private val service by lazy { AllPointRewardsApplication.instance.oniNetwork.retrofit.create(ConsumerService::class.java) }
    /**
     * Holds only the most recently started subscription; each submit overwrites what onCreate or
     * an earlier submit stored.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The password field is shown only for sign-up, and only the sign-up branch of submit
        // reads it.
        findViewById<View>(R.id.input_layout_password).visibility = if (signUp) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.profile_submit_button).apply {
            text = getString(if (signUp) R.string.sign_up else R.string.save)
            setOnClickListener { submit() }
        }
        if (signUp) {
            // The title holds the agreement, with the terms and privacy links
            titleView().text = linkifyText(getText(R.string.sign_up_agreement) as Spanned)
            titleView().movementMethod = LinkMovementMethod.getInstance()
            // Posted so it runs after layout, when the title's line count is known.
            titleView().post(GravityAdjuster(titleView(), this))
        } else {
            // Edit mode prefills the form from the fetched profile; on a load error the handler
            // gets finish as its callback.
            disposable = fetchProfile().map(ConsumerToFormMapper)
                .subscribe({ fillForm(it) }, { error -> buildErrorHandler { finish() }(error) })
        }
    }

    override fun onDestroy() {
        // Disposing stops the stored chain from delivering callbacks to an activity that is being
        // destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * The form is checked first, then the email domain must have MX records before the consumer
     * is created (sign-up) or updated (edit).
     */
    private fun submit() {
        if (!validateForm(signUp)) return
        val email = text(R.id.input_email)
        // One mutable holder shared by the show and dismiss callbacks, so the dismisser reaches
        // the dialog the shower created; it stays empty if the shower never runs.
        val dialogRef = ObjectRef<ProgressDialog>()
        // Built once per submit from the three alert checkboxes, in the order email, push
        // notifications, text message.
        val notifications = NotificationSettingsBuilder(isChecked(R.id.alert_email), isChecked(R.id.alert_notifications), isChecked(R.id.alert_text_message))
        // The MX result is moved to the main thread before filter, because the filter may set an
        // error on the email field. A missing or empty record list fails the filter, so the Maybe
        // completes empty and no request is sent. A valid list is reduced to Unit, which is all
        // the next steps need. For example, a domain with two MX records passes, and a domain with
        // none shows email_domain_cannot_receive_email.
        val domainChecked = connectivityCheck().flatMapMaybe(EmailDomainValidator(email))
            .observeOn(AndroidSchedulers.mainThread())
            .filter { records ->
                records.getOrNull().isNullOrEmpty().not().also { valid ->
                    if (!valid) findViewById<TextInputLayout>(R.id.input_layout_email).error = getString(R.string.email_domain_cannot_receive_email)
                }
            }
            .map { Unit }
        disposable = if (signUp) {
            val password = text(R.id.input_password)
            // Creates the consumer with the password from the form; doOnSuccess saves the session
            // before the subscriber finishes the screen.
            domainChecked.flatMap(PostConsumerCall(service, email, password, text(R.id.input_first_name), text(R.id.input_last_name),
                text(R.id.input_mobile), birthDate, gender, text(R.id.input_address), text(R.id.input_zip), country.isoCode,
                restrictions, notifications, this))
                .compose(maybeWithCallbacks(CreatingDialogShower(dialogRef, this), DismissDialogAction(dialogRef, this)))
                .doOnSuccess(SignUpSuccessHandler(password, this))
                .subscribe({ response ->
                    val next = intent.takeIf { it.getBooleanExtra("skipStartsNextIntent", false) }?.extras?.get(Intent.EXTRA_INTENT) as? Intent
                    // The follow-up intent under EXTRA_INTENT is passed on only when the extra
                    // skipStartsNextIntent is true; otherwise null is passed. The result data
                    // carries loginId as a string, or a null extra when the response has none.
                    finishWithResult(next, RegisterResult.Registered.ordinal, Intent().putExtra("loginId", response.loginId?.toString()))
                }, { error -> buildErrorHandler()(error) })
        } else {
            // Edit mode needs the stored consumer GUID for the update path, and reads it only
            // after the domain check passes.
            domainChecked.flatMap { consumerGuid() }
                .flatMap(PutConsumerCall(service, email, text(R.id.input_first_name), text(R.id.input_last_name),
                    text(R.id.input_mobile), birthDate, gender, text(R.id.input_address), text(R.id.input_zip), country.isoCode,
                    restrictions, notifications, this))
                .compose(maybeWithCallbacks(UpdatingDialogShower(dialogRef, this), DismissDialogRunnable(dialogRef, this)))
                .subscribe({ (response, _) ->
                    SessionPreferences.setLoggedInEmail(response.email ?: email)
                    // Follows saving the response email, or the typed email when the response has
                    // none; login_user_name is the same key sign-up writes.
                    SessionPreferences.putUserPreference(this, response.firstName, "login_user_name")
                    // finish is handed to the message dialog as its callback, so the screen closes
                    // through that dialog.
                    showMessageDialog(getString(R.string.your_profile_has_been_updated), { finish() })
                }, { error -> buildErrorHandler()(error) })
        }
    }

    /**
     * Dismiss callback for the sign-up chain, paired with CreatingDialogShower through the shared
     * holder.
     */
    class DismissDialogAction(private val dialogRef: ObjectRef<ProgressDialog>, private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = dismissDialog()

        private fun dismissDialog() {
            // Skipped while the activity is finishing; an empty holder means no dialog was shown,
            // so the safe call does nothing.
            if (!activity.isFinishing) {
                dialogRef.element?.dismiss()
            }
        }
    }

    class CreatingDialogShower(
        private val dialogRef: ObjectRef<ProgressDialog>,
        private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = showCreatingDialog()

        private fun showCreatingDialog() {
            // Stores the new untitled, indeterminate dialog in the holder so the matching
            // dismisser can close it.
            dialogRef.element =
                    ProgressDialog.show(activity, "", activity.getString(R.string.creating_account), true)
        }
    }

    class UpdatingDialogShower(
        private val dialogRef: ObjectRef<ProgressDialog>,
        private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = showUpdatingDialog()

        private fun showUpdatingDialog() {
            // Same as the sign-up shower, but with the updating message.
            dialogRef.element =
                    ProgressDialog.show(activity, "", activity.getString(R.string.updating_account), true)
        }
    }

    class DismissDialogRunnable(private val dialogRef: ObjectRef<ProgressDialog>, private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = dismissDialog()

        private fun dismissDialog() {
            // Same guard as DismissDialogAction: nothing is dismissed while finishing or when no
            // dialog was stored.
            if (!activity.isFinishing) {
                dialogRef.element?.dismiss()
            }
        }
    }

    /**
     * Maps any Throwable to Unit, discarding it.
     */
    object ErrorIgnorer : Function<Throwable, Unit> {
        override fun apply(it: Throwable) = ignoreError(it)

        // Swallows the error.
        private fun ignoreError(@Suppress("UNUSED_PARAMETER") it: Throwable) {
        }
    }

    class EmailDomainValidator(private val email: String) : Function<ConnectivityState, Maybe<Option<List<MXRecord>>>> {
        override fun apply(it: ConnectivityState) = checkEmailDomain(it)

        /**
         * The connectivity state triggers the lookup; a cancelled connectivity dialog ends the
         * submit with nothing looked up or sent.
         */
        private fun checkEmailDomain(it: ConnectivityState): Maybe<Option<List<MXRecord>>> {
            if (it == ConnectivityState.DismissedState) return Maybe.empty()
            return Single.create(SingleOnSubscribe<Option<List<MXRecord>>> { singleEmitter ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Sets the process-wide default resolver, which every later Lookup uses. The
                    // property rewards.dns is read as host or host:port. For example, host:5353
                    // gives a resolver for host on port 5353, while a bare host keeps the
                    // resolver's default port. A non-numeric port makes toInt throw, which
                    // Single.create reports as an error. Below API 26, whatever default resolver
                    // is already set is used.
                    Lookup.setDefaultResolver(System.getProperty("rewards.dns", "8.8.8.8").split(":").let { SimpleResolver(it[0]).apply { it.getOrNull(1)?.let { port -> setPort(port.toInt()) } } })
                }
                val records = Lookup(email.split("@").last(), Type.MX).run()
                // A null lookup result becomes none. A non-null result keeps only MXRecord entries, so
                // it can be some of an empty list.
                val option: Option<List<MXRecord>> = records?.let { Option.some(it.filterIsInstance<MXRecord>()) } ?: Option.none()
                singleEmitter.onSuccess(option)
            })
                .subscribeOn(Schedulers.io())
                .toMaybe()
        }
    }

    object ConsumerToFormMapper : Function<ConsumerResponse, ProfileData> {
        override fun apply(it: ConsumerResponse) = toFormData(it)

        /**
         * Null setting lists from the server become null form fields; no defaults are filled in.
         */
        private fun toFormData(consumer: ConsumerResponse): ProfileData {
            val restrictions: List<RestrictionSetting>? = consumer.restrictionSettings
            val notifications: List<NotificationSetting>? = consumer.alertSettings
            return ProfileData(
                email = consumer.email,
                firstName = consumer.firstName,
                lastName = consumer.lastName,
                mobile = consumer.cellNumber,
                birthday = consumer.birthDate,
                gender = consumer.sex,
                address = consumer.addressLine1,
                zipCode = consumer.postalCode,
                country = consumer.country,
                alcohol = restrictions?.findRestrictions(RestrictionType.ALCOHOL),
                tobacco = restrictions?.findRestrictions(RestrictionType.TOBACCO),
                lottery = restrictions?.findRestrictions(RestrictionType.LOTTERY),
                emailNotifications = notifications?.findStatus(NotificationType.EMAIL),
                notifications = notifications?.findStatus(NotificationType.NOTIFICATIONS),
                textMessage = notifications?.findStatus(NotificationType.TEXT_MESSAGE))
        }
    }

    /**
     * The titles are fixed strings sent to the server as the setting names, and each status comes
     * from its checkbox.
     */
    object NotificationSettingsBuilder : (Boolean, Boolean, Boolean) -> List<NotificationSetting> {
        override fun invoke(
            email: Boolean,
            notifications: Boolean,
            textMessages: Boolean
        ) = buildNotificationSettings(email, notifications, textMessages)

        private fun buildNotificationSettings(
            email: Boolean,
            notifications: Boolean,
            textMessages: Boolean
        ): List<NotificationSetting> {
            // Always exactly three entries in this fixed order, whatever the statuses are.
            return listOf(
                NotificationSetting(status = email, title = "Email"),
                NotificationSetting(status = notifications, title = "Notifications"),
                NotificationSetting(status = textMessages, title = "Text Message"))
        }
    }

    class GravityAdjuster(private val view: TextView, private val activity: ProfileActivity)
        : Runnable {
        override fun run() {
            // A title of three or more lines is start-aligned; one or two lines stay centred.
            if (view.lineCount >= 3) {
                activity.titleView().gravity = Gravity.START
            } else {
                activity.titleView().gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    class PostConsumerCall(
        private val service: ConsumerService,
        private val email: String,
        private val password: String,
        private val firstName: String,
        private val lastName: String,
        private val mobile: String,
        private val birthDate: String,
        private val gender: String,
        private val address: String,
        private val zipCode: String,
        private val country: String,
        private val restrictions: List<RestrictionSetting>,
        private val notifications: List<NotificationSetting>,
        private val activity: ProfileActivity)
        : Function<Unit, Maybe<ConsumerResponse>> {
        /**
         * The Unit from the domain check only gates the call and is not used.
         */
        override fun apply(it: Unit) = postConsumer(it)

        private fun postConsumer(@Suppress("UNUSED_PARAMETER") it: Unit): Maybe<ConsumerResponse> {
            // The new account's own email and password form the auth header, unlike
            // PutConsumerCall, which uses the session header.
            val authHeader = buildAuthHeader(email, password)
            // The email doubles as userName. The call is wrapped in the activity's connectivity
            // retry and turned into a Maybe to fit the chain.
            return service.postConsumer(authHeader,
                ConsumerBody(
                    firstName = firstName,
                    lastName = lastName,
                    cellNumber = mobile,
                    birthDate = birthDate,
                    email = email,
                    sex = gender,
                    addressLine1 = address,
                    userName = email,
                    password = password,
                    postalCode = zipCode,
                    country = country,
                    restrictionSettings = restrictions,
                    alertSettings = notifications))
                .compose(activity.applyConnectivityRetry())
                .toMaybe()
        }
    }

    class PutConsumerCall(
        private val service: ConsumerService,
        private val email: String,
        private val firstName: String,
        private val lastName: String,
        private val mobile: String,
        private val birthDate: String,
        private val gender: String,
        private val address: String,
        private val zipCode: String,
        private val country: String,
        private val restrictions: List<RestrictionSetting>,
        private val notifications: List<NotificationSetting>,
        private val activity: ProfileActivity)
        : Function<String, Maybe<Pair<ConsumerResponse, String>>> {
        override fun apply(it: String) = putConsumer(it)

        private fun putConsumer(guid: String): Maybe<Pair<ConsumerResponse, String>> {
            // Uses the current session's header, and the body below sets no password field.
            val authHeader = currentAuthHeader()
            return service.putConsumer(authHeader, guid,
                    ConsumerBody(
                            firstName = firstName,
                            lastName = lastName,
                            cellNumber = mobile,
                            birthDate = birthDate,
                            email = email,
                            sex = gender,
                            addressLine1 = address,
                            userName = email,
                            postalCode = zipCode,
                            country = country,
                            restrictionSettings = restrictions,
                            alertSettings = notifications))
                    .compose(activity.applyConnectivityRetry())
                    .toMaybe()
                    .map(GuidPairMapper(guid))
        }

        /**
         * Keeps the GUID beside the response; the edit subscriber destructures the pair and
         * ignores the GUID.
         */
        class GuidPairMapper(private val guid: String) : Function<ConsumerResponse, Pair<ConsumerResponse, String>> {
            override fun apply(it: ConsumerResponse) = pairWithGuid(it)
            private fun pairWithGuid(it: ConsumerResponse) = Pair(it, guid)
        }
    }

    class SignUpSuccessHandler(private val password: String, private val activity: ProfileActivity)
        : Consumer<ConsumerResponse> {
        override fun accept(it: ConsumerResponse) = onSignUpSuccess(it)
        private fun onSignUpSuccess(response: ConsumerResponse) {
            // Runs in doOnSuccess, so all of these steps finish before the subscriber ends the
            // activity.
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null)
            // Marks the session as logged in, using the typed password and the ids, email and GUID
            // from the response.
            SessionPreferences.saveLoginSession(true,
                    password,
                    response.loginId.toString(),
                    response.consumerId.toString(),
                    response.email,
                    response.guid)
            SessionPreferences.putUserPreference(activity, response.firstName, "login_user_name")
            setCrashlyticsUser(response.guid, "${response.firstName} ${response.lastName}", response.email)
            // Resets pref_drop_send_notification_until to 0 for the new account.
            AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
                    .putLong(activity.getString(R.string.pref_drop_send_notification_until), 0).apply()
            PushNotificationTokenService.delete(activity)
            MixpanelEvent.SignUp.send()
        }
    }
}
