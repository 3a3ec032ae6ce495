package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.os.Build
import android.view.Gravity
import android.widget.TextView
import b.b.d.Consumer
import b.b.d.Function
import b.b.i.Schedulers
import b.b.j_2
import b.b.w
import b.b.z
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.auth.buildAuthHeader
import com.evrovia.allpointsrewards.auth.currentAuthHeader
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
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.form.ProfileData
import com.evrovia.allpointsrewards.view.setCrashlyticsUser
import com.evrovia.giant.R
import kotlin.jvm.internal.Ref.ObjectRef
import org.b.a.Lookup
import org.b.a.SimpleResolver
import org.b.a.aw

internal class ProfileActivity : RegistrationBaseActivity() {

    /**
     * Closes whatever dialog the shared ref holds when invoked, not when built. Nothing happens if
     * no dialog was stored or the activity is finishing.
     */
    class DismissDialogAction(private val dialogRef: ObjectRef<ProgressDialog>, private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = dismissDialog()

        private fun dismissDialog() {
            if (!activity.isFinishing) {
                dialogRef.element?.dismiss()
            }
        }
    }

    /**
     * Puts the new dialog into the shared ref so that a dismiss action built on the same ref can
     * close it later. The dialog has no title and an indeterminate spinner.
     */
    class CreatingDialogShower(
        private val dialogRef: ObjectRef<ProgressDialog>,
        private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = showCreatingDialog()

        private fun showCreatingDialog() {
            dialogRef.element =
                    ProgressDialog.show(activity, "", activity.getString(R.string.creating_account), true)
        }
    }

    /**
     * Works like CreatingDialogShower but shows the updating-account message. A later show
     * replaces the ref's element.
     */
    class UpdatingDialogShower(
        private val dialogRef: ObjectRef<ProgressDialog>,
        private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = showUpdatingDialog()

        private fun showUpdatingDialog() {
            dialogRef.element =
                    ProgressDialog.show(activity, "", activity.getString(R.string.updating_account), true)
        }
    }

    /**
     * Behaves the same as DismissDialogAction: it reads the ref when run and is skipped while the
     * activity is finishing.
     */
    class DismissDialogRunnable(private val dialogRef: ObjectRef<ProgressDialog>, private val activity: ProfileActivity)
        : () -> Unit {
        override operator fun invoke() = dismissDialog()

        private fun dismissDialog() {
            if (!activity.isFinishing) {
                dialogRef.element?.dismiss()
            }
        }
    }

    /**
     * Turns every throwable into Unit, so a failure becomes an ordinary value. The throwable is
     * not logged or inspected.
     */
    object ErrorIgnorer : Function<Throwable, Unit> {
        override fun apply(it: Throwable) = ignoreError(it)

        // Swallows the error.
        private fun ignoreError(@Suppress("UNUSED_PARAMETER") it: Throwable) {
        }
    }

    class EmailDomainValidator(private val email: String) : Function<ConnectivityState, j_2<Option<List<aw>>>> {
        override fun apply(it: ConnectivityState) = checkEmailDomain(it)

        /**
         * The connectivity state only triggers the lookup; its value is ignored.
         */
        private fun checkEmailDomain(@Suppress("UNUSED_PARAMETER") it: ConnectivityState): j_2<Option<List<aw>>> {
            return w.a(z<Option<List<aw>>> { singleEmitter ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Lookup.setDefaultResolver(SimpleResolver("8.8.8.8"))
                }
                // 15 is the DNS record type of MX records
                val records = Lookup(email.split("@").last(), 15).d()
                // A null lookup result becomes none. A non-null result keeps only aw entries, so
                // it can be some of an empty list.
                val option: Option<List<aw>> = records?.let { Option.some(it.filterIsInstance<aw>()) } ?: Option.none()
                singleEmitter.a(option)
            })
                .b(Schedulers.b())
                .d()
        }
    }

    /**
     * If the response has no restriction list, all three restriction fields are null. The same
     * holds for the three alert fields when the alert list is absent.
     */
    object ConsumerToFormMapper : Function<ConsumerResponse, ProfileData> {
        override fun apply(it: ConsumerResponse) = toFormData(it)

        private fun toFormData(consumer: ConsumerResponse): ProfileData {
            val restrictions: List<RestrictionSetting>? = consumer.restrictionSettings
            val notifications: List<NotificationSetting>? = consumer.alertSettings
            return ProfileData(
                email = consumer.email,
                firstName = consumer.firstName,
                lastName = consumer.lastName,
                mobileNumber = consumer.cellNumber,
                birthDate = consumer.birthDate,
                gender = consumer.sex,
                address = consumer.addressLine1,
                zipCode = consumer.postalCode,
                countryCode = consumer.country,
                alcohol = restrictions?.findRestrictions(RestrictionType.ALCOHOL),
                tobacco = restrictions?.findRestrictions(RestrictionType.TOBACCO),
                lottery = restrictions?.findRestrictions(RestrictionType.LOTTERY),
                email2 = notifications?.findStatus(NotificationType.EMAIL),
                notification2 = notifications?.findStatus(NotificationType.NOTIFICATIONS),
                messages2 = notifications?.findStatus(NotificationType.TEXT_MESSAGE))
        }
    }

    /**
     * Always returns three entries in the order email, notifications, text message. Each entry is
     * included even when its status is false.
     */
    object NotificationSettingsBuilder : (Boolean, Boolean, Boolean) -> List<NotificationSetting> {
        override fun invoke(
            email2: Boolean,
            notification2: Boolean,
            messages2: Boolean
        ) = buildNotificationSettings(email2, notification2, messages2)

        private fun buildNotificationSettings(
            email2: Boolean,
            notification2: Boolean,
            messages2: Boolean
        ): List<NotificationSetting> {
            return listOf(
                NotificationSetting(status = email2, alertType = "Email"),
                NotificationSetting(status = notification2, alertType = "Notifications"),
                NotificationSetting(status = messages2, alertType = "Text Message"))
        }
    }

    /**
     * Three or more lines align the title to the start; fewer lines centre it. Before layout
     * lineCount is 0, which takes the centred branch.
     */
    class GravityAdjuster(private val view: TextView, private val activity: ProfileActivity)
        : Runnable {
        override fun run() {
            if (view.lineCount >= 3) {
                activity.titleView().gravity = Gravity.START
            } else {
                activity.titleView().gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    /**
     * Creates the account. The email is sent as both email and userName, and the password goes in
     * the body.
     */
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
        : Function<Unit, j_2<ConsumerResponse>> {
        override fun apply(it: Unit) = postConsumer(it)

        private fun postConsumer(@Suppress("UNUSED_PARAMETER") it: Unit): j_2<ConsumerResponse> {
            // Built from the credentials being registered, not from currentAuthHeader() as
            // PutConsumerCall does.
            val authHeader = buildAuthHeader(email, password)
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
                .a(activity.applyConnectivityRetry())
                .d()
        }
    }

    /**
     * Updates an existing consumer by guid. Unlike PostConsumerCall, the body carries no password.
     */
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
        : Function<String, j_2<Pair<ConsumerResponse, String>>> {
        override fun apply(it: String) = putConsumer(it)

        private fun putConsumer(guid: String): j_2<Pair<ConsumerResponse, String>> {
            // Uses the stored session header; the guid comes in as the function input.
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
                    .a(activity.applyConnectivityRetry())
                    .d()
                    .e(GuidPairMapper(guid))
        }

        /**
         * Carries the guid along with the response, because the response alone is not paired with
         * the guid used in the request.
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
            // Runs only on a successful sign-up response. The login session is saved before the
            // display name and crash-reporting user are set from the same response.
            AllPointRewardsApplication.AppHolder.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null)
            SessionPreferences.saveLoginSession(true,
                    password,
                    response.loginId.toString(),
                    response.consumerId.toString(),
                    response.email,
                    response.guid)
            // The first name is stored under the "login_user_name" preference key.
            SessionPreferences.putUserPreference(activity, response.firstName, "login_user_name")
            setCrashlyticsUser(response.guid, "${response.firstName} ${response.lastName}", response.email)
            AllPointRewardsApplication.AppHolder.instance.sharedPreferences.edit()
                    .putLong(activity.getString(R.string.pref_drop_send_notification_until), 0).apply()
            // Removes the stored push token for this context after sign-up.
            PushNotificationTokenService.delete(activity)
            MixpanelEvent.SignUp.send()
        }
    }
}
