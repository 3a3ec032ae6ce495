/*
 * Runs queued analytics jobs, where the "sync" input picks either tracking one event or a silent
 * profile sync. Tracking strips the routing keys and sends the remaining input as event
 * properties. Sign-out tracks first, then resets the Mixpanel identity but carries the GPS super
 * properties over. Sign-in, sign-up, profile update or a pending people sync runs the profile sync
 * before tracking. The profile sync fetches the consumer with blocking calls, writes people
 * properties, geocodes the postal code, identifies the user, renews the push token and mirrors
 * settings to Firebase Analytics.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.reactivex.Single
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.constants.ProfileKeys
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.getPushNotificationToken
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.RestrictionType
import com.evrovia.allpointsrewards.model.v1Service.findRestrictions
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.giant.BuildConfig
import com.evrovia.giant.R
import org.json.JSONObject

class MixpanelWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val mp = MixpanelProvider.getMixpanel(context)
        // An unknown or missing action fails the job without retry. The silent action returns the
        // sync's own result, so its retry reaches WorkManager.
        return when (inputData.getString("sync")) {
            "com.evrovia.giant.core.action.MIXPANEL_SEND" -> handleSendEvent(mp, inputData)
            "com.evrovia.giant.core.action.MIXPANEL_SEND_SILENT" -> syncUserProfile(mp)
            else -> Result.failure()
        }
    }

    private fun handleSendEvent(mp: MixpanelAPI, workData: Data): Result {
        // An unrecognised event string gives null. Nothing is tracked, but a pending people sync
        // below still runs and the job succeeds.
        val mpEvent = MixpanelEvent.findByValue(workData.getString("event"))
        val sendEvent = {
            if (mpEvent != null) {
                mp.trackMap(mpEvent.value, workData
                    .keyValueMap
                    .toMutableMap()
                    .apply {
                        // Only the caller's props should reach Mixpanel as event properties, so
                        // the routing keys are dropped.
                        remove("event")
                        remove("sync")
                    })
                // Flush right away on QA builds
                when (BuildConfig.BUILD_TYPE) {
                    "qa" -> mp.flush()
                }
            }
            Unit
        }

        if (mpEvent == MixpanelEvent.SignOut) {
            // The event is tracked before reset so that it is attributed to the user who is
            // signing out.
            sendEvent()
            // Keep the GPS super properties across the sign-out
            val signOutPrefill = mapOf(
                EventProperties.gpsCity to mp.superProperties.optString(EventProperties.gpsCity),
                EventProperties.gpsCountry to mp.superProperties.optString(EventProperties.gpsCountry),
                EventProperties.gpsState to mp.superProperties.optString(EventProperties.gpsState),
                EventProperties.gpsZipcode to mp.superProperties.optString(EventProperties.gpsZipcode)
            )
            mp.people.clearPushRegistrationId()
            mp.flush()
            // reset drops the identity and all super properties, which is why the GPS values were
            // read first. optString gave an empty string for any value that was never set.
            mp.reset()
            AllPointRewardsApplication.instance.firebaseAnalytics.setUserId(null)
            savePeopleDataSynced(false)
            setGeocodingZipcodeSynced(false)
            MixpanelUpdateLocationWorker.recordSync(0L)
            // Restores the GPS values and the platform on the new anonymous identity, so events
            // after sign-out still carry them.
            mp.registerSuperPropertiesMap(signOutPrefill)
            mp.registerSuperPropertiesMap(mapOf(EventProperties.platform to EventValues.android))
        } else if (mpEvent == MixpanelEvent.SignIn || mpEvent == MixpanelEvent.SignUp || mpEvent == MixpanelEvent.ProfileUpdate || needsPeopleDataSync()) {
            // The sync's result is ignored here, so a failed fetch does not retry this job. The
            // event is still tracked, and it is tracked after identify when the sync got that far.
            syncUserProfile(mp, mpEvent)
            sendEvent()
        } else sendEvent()

        return Result.success()
    }

    private fun syncUserProfile(mp: MixpanelAPI, mpEvent: MixpanelEvent? = null): Result {
        // Signed-out users have nothing to sync; returning success stops WorkManager from
        // retrying.
        if (!SessionPreferences.isLoggedIn()) return Result.success()

        val service = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(ConsumerService::class.java)

        return try {
            // The flag is set before the network call and reset in the catch, so it stays true
            // only when the whole sync finishes without throwing.
            savePeopleDataSynced(true)
            // blockingGet waits on this worker thread and rethrows any network error into the
            // catch below.
            val consumer: ConsumerResponse = service.getConsumer(currentAuthHeader()).blockingGet()

            // Missing address lines trim down to an empty string. A null country stays null, while
            // an unknown ISO code gives an empty name. Age is computed only when a birth date is
            // present.
            mp.people.setMap(mapOf(
                PeopleProperties.email to consumer.email,
                PeopleProperties.firstName to consumer.firstName,
                PeopleProperties.lastName to consumer.lastName,
                PeopleProperties.name to "${consumer.firstName} ${consumer.lastName}",
                PeopleProperties.phone to consumer.cellNumber,
                PeopleProperties.gender to (consumer.sex ?: "").toGenderLabel(),
                PeopleProperties.guid to consumer.guid,
                PeopleProperties.birthday to consumer.birthDate,
                PeopleProperties.age to consumer.birthDate?.let { ageFromBirthday(it) },
                PeopleProperties.alcoholContent to consumer.restrictionSettings?.findRestrictions(RestrictionType.ALCOHOL),
                PeopleProperties.tobaccoContent to consumer.restrictionSettings?.findRestrictions(RestrictionType.TOBACCO),
                PeopleProperties.lotteryContent to consumer.restrictionSettings?.findRestrictions(RestrictionType.LOTTERY),
                PeopleProperties.registrationZipcode to consumer.postalCode,
                PeopleProperties.registrationCountry to consumer.country?.let { CountryLookup.findByIsoCode(it)?.englishName ?: "" },
                PeopleProperties.registrationAddress to "${consumer.addressLine1 ?: ""} ${consumer.addressLine2 ?: ""}".trim(),
                PeopleProperties.allowNotifications to consumer.alertSettings?.findStatus(NotificationType.NOTIFICATIONS),
                PeopleProperties.allowEmail to consumer.alertSettings?.findStatus(NotificationType.EMAIL),
                PeopleProperties.allowTextMessages to consumer.alertSettings?.findStatus(NotificationType.TEXT_MESSAGE),
                PeopleProperties.lastSeenPlatform to EventValues.android,
                PeopleProperties.androidDeviceId to getDeviceId(context)
            ))

            if (mpEvent == MixpanelEvent.SignUp) {
                mp.people.set(PeopleProperties.registrationPlatform, EventValues.android)
            }

            // Geocode the postal code until it is synced, and again after a profile update
            if (!isGeocodingZipcodeSynced() || mpEvent == MixpanelEvent.ProfileUpdate) {
                // The components filter reads like "postal_code:10001|country:US"; a missing
                // postal code or country leaves its value empty.
                val addressData: AddressData? = fetchAddress("postal_code:${consumer.postalCode ?: ""}|country:${consumer.country ?: ""}").blockingGet()
                // Looks only in the first result and returns its first component whose types
                // include the given name.
                fun findComponent(component: String): AddressComponent? =
                    addressData?.results?.firstOrNull()?.address_components?.firstOrNull { it?.types?.contains(component) == true }

                run geocoding@{
                    // A usable match needs status OK and a non-blank postal_code short name. City
                    // then comes from locality and state from the first administrative level, and
                    // the flag is set so later syncs skip geocoding.
                    if (addressData?.status == "OK") {
                        val registrationZip = findComponent("postal_code")?.short_name
                        if (registrationZip != null && registrationZip.isNotBlank()) {
                            setGeocodingZipcodeSynced(true)
                            mp.people.setMap(mapOf(
                                PeopleProperties.registrationCity to findComponent("locality")?.long_name,
                                PeopleProperties.registrationState to findComponent("administrative_area_level_1")?.short_name
                            ))
                            return@geocoding
                        }
                    }
                    // OVER_QUERY_LIMIT, REQUEST_DENIED and UNKNOWN_ERROR leave the flag unset so a
                    // later sync tries again. Any other outcome, such as ZERO_RESULTS or a null
                    // response, counts as done and clears the stored city and state.
                    if (addressData?.status != "OVER_QUERY_LIMIT" && addressData?.status != "REQUEST_DENIED" && addressData?.status != "UNKNOWN_ERROR") {
                        setGeocodingZipcodeSynced(true)
                        mp.people.setMap(mapOf(PeopleProperties.registrationCity to null, PeopleProperties.registrationState to null))
                    }
                }
            }

            // Both the event stream and the people profile are tied to the consumer's guid, which
            // also becomes the "User Guid" super property on later events.
            mp.identify(consumer.guid)
            mp.people.identify(consumer.guid)
            mp.registerSuperProperties(JSONObject().put("User Guid", consumer.guid))
            // Clearing before setting leaves the profile with this device's current push token.
            mp.people.clearPushRegistrationId()
            mp.people.setPushRegistrationId(context.getPushNotificationToken())
            mp.flush()

            AllPointRewardsApplication.instance.firebaseAnalytics.apply {
                setUserId(consumer.guid)
                // toString turns a missing settings object into the text "null", and that text is
                // stored as the property value.
                consumer.restrictionSettings?.findRestrictions(RestrictionType.ALCOHOL).toString().let { setUserProperty(ProfileKeys.alcoholContentKey, it) }
                consumer.restrictionSettings?.findRestrictions(RestrictionType.TOBACCO).toString().let { setUserProperty(ProfileKeys.tobaccoContentKey, it) }
                consumer.restrictionSettings?.findRestrictions(RestrictionType.LOTTERY).toString().let { setUserProperty(ProfileKeys.lotteryContentKey, it) }
                consumer.alertSettings?.findStatus(NotificationType.NOTIFICATIONS).toString().let { setUserProperty(ProfileKeys.allowNotificationsKey, it) }
                consumer.alertSettings?.findStatus(NotificationType.EMAIL).toString().let { setUserProperty(ProfileKeys.allowEmailKey, it) }
                consumer.alertSettings?.findStatus(NotificationType.TEXT_MESSAGE).toString().let { setUserProperty(ProfileKeys.allowTextMessagesKey, it) }

            }

            Result.success()
        } catch (t: Throwable) {
            t.logThrowable()
            savePeopleDataSynced(false)
            Result.retry()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun savePeopleDataSynced(value: Boolean) = (AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putBoolean("peopleDataSynced_4", value).commit())

    private fun fetchAddress(latLng: String): Single<AddressData> {
        val service = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(AddressService::class.java)
        val key = context.getString(R.string.gcp_api_key)
        // The request runs on the IO scheduler, and syncUserProfile blocks on it with blockingGet,
        // which returns the result on its own worker thread.
        return service
            ?.getAddress(components = latLng, key = key)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?: Single.error(Exception("Postal Code Service is null"))
    }

    companion object
}
