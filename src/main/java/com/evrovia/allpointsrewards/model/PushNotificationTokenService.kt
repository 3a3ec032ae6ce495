/*
 * Keeps the Firebase push token registered with the loyalty backend through a Firebase
 * JobDispatcher job. delete and resync clear the remembered synced token and schedule the Sync
 * job. The dispatcher then calls onStartJob, which fetches the current token. If the token is
 * missing or equals the remembered value, it does nothing; otherwise it updates Mixpanel and posts
 * the token, and it remembers the token when the response accepts it. tagToDisposable, shared by
 * onStartJob and onStopJob, holds the in-flight subscription per tag so that a stop can cancel it.
 */
package com.evrovia.allpointsrewards.model

import android.content.Context
import android.util.Log
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Trigger
import com.google.firebase.iid.FirebaseInstanceId
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelProvider.getMixpanel
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import io.reactivex.Single
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.toOption
import java.util.concurrent.Callable

class PushNotificationTokenService : JobService() {

    companion object {

        /**
         * Entries are removed in every subscription callback and in onStopJob, so a tag present
         * here means its sync is still running.
         */
        private val tagToDisposable: MutableMap<PushNotificationTokenJobTag, Disposable> = mutableMapOf()

        fun delete(context: Context) {
            Log.d(TAG, "PushToken: delete()")
            try {
                FirebaseInstanceId.getInstance().deleteToken(
                    AllPointRewardsApplication.instance.getString(R.string.gcm_defaultSenderId),
                    "FCM"
                )
                Log.d(TAG, "PushToken: delete(); success")
            } catch (throwable: Throwable) {
                // IOException is dropped silently and any other failure is logged; in both cases
                // resync still runs.
                when (throwable) {
                    !is IOException -> logThrowable(throwable)
                }
            }
            resync()
        }

        fun resync() {
            Log.d(TAG, "PushToken: resync()")
            // Clearing the remembered token makes the next sync compare against null, so even an
            // unchanged token is posted again instead of being skipped as already synced.
            AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
                .putString(
                    AllPointRewardsApplication.instance.getString(R.string.pref_synced_push_notification_token),
                    null
                ).apply()
            schedulePushTokenSync()
        }

        private fun schedulePushTokenSync() {
            Log.d(TAG, "PushToken: sync()")
            val firebaseJobDispatcher = AllPointRewardsApplication.instance.firebaseJobDispatcher
            // Both window bounds are 0 seconds (toSeconds(0) is 0 for either unit), so the job may
            // run as soon as any network is available; setReplaceCurrent replaces a pending job
            // with the same Sync tag.
            firebaseJobDispatcher.mustSchedule(
                firebaseJobDispatcher.newJobBuilder()
                    .setService(PushNotificationTokenService::class.java)
                    .setTag(PushNotificationTokenJobTag.Sync.name)
                    .setTrigger(
                        Trigger.executionWindow(
                            TimeUnit.SECONDS.toSeconds(0).toInt(),
                            TimeUnit.HOURS.toSeconds(0).toInt()
                        )
                    )
                    .setReplaceCurrent(true)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build()
            )
        }
    }

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "PushToken: onStartJob(); ${jobParameters.tag}")
        // A tag that is not a PushNotificationTokenJobTag name gives null, so the method returns
        // false and no work is started.
        val tag = jobParameters.tag.toPushNotificationTokenJobTag()
        return tag?.let { tag ->
            tagToDisposable.getOrPut(tag) {
                syncPushNotificationToken()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.d(TAG, "PushToken: onStartJob(); finished successfully $tag")
                        tagToDisposable -= tag
                        jobFinished(jobParameters, false) // no rescheduling needed on success
                    }, { throwable ->
                        Log.d(TAG, "PushToken: onStartJob(); $throwable")
                        tagToDisposable -= tag
                        jobFinished(jobParameters, true) // reschedule on failure
                        logThrowable(throwable)
                    }, {
                        // An empty completion means the token was unavailable or already synced,
                        // so no retry is requested.
                        Log.d(TAG, "PushToken: onStartJob(); nothing to sync $tag")
                        tagToDisposable -= tag
                        jobFinished(jobParameters, false)
                    })
            }
        } != null
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "PushToken: onStopJob(); ${jobParameters.tag}")
        val tag = jobParameters.tag.toPushNotificationTokenJobTag()
        // Returns true, asking for a reschedule, only when a subscription was still running; once
        // it is disposed, none of onStartJob's callbacks call jobFinished.
        return tag?.let { tag ->
            tagToDisposable[tag]?.let { disposable ->
                tagToDisposable -= tag
                disposable.dispose()
                true
            }
        } ?: false
    }

    /**
     * Emits Unit after a post is answered, completes empty when there is nothing to send, and
     * errors when the post fails.
     */
    private fun syncPushNotificationToken(): Maybe<Unit> = pushNotificationTokenSingle()
        .flatMapMaybe { optionToken ->
            val loginId = LoggedInUserKey.load()?.userKey
            (optionToken.getOrNull() ?: run {
                Log.d(TAG, "PushToken: syncToken(); token not ready")
                null
            })?.let { token ->
                when (AllPointRewardsApplication.instance.defaultSharedPreferences
                    .getString(getString(R.string.pref_synced_push_notification_token), null)) {
                    token -> {
                        Log.d(TAG, """
                            PushToken: syncToken();
                            - already synced
                            - loginId: $loginId
                            - deviceId: ${getDeviceId(this)}
                            - token: $token""".trimIndent()
                        )
                        null
                    }
                    else -> token
                }
            }?.let { token ->
                if (SessionPreferences.isLoggedIn()) {
                    getMixpanel(this).people.clearPushRegistrationId()
                    getMixpanel(this).people.setPushRegistrationId(token)
                }
                Log.d(TAG, """
                    PushToken:
                    syncToken();
                    - loginId: $loginId
                    - deviceId: ${getDeviceId(this)}
                    - token: $token""".trimIndent()
                )
                with(AllPointRewardsApplication.instance.oniNetwork) {
                    retrofit.create(SendNotificationTokenService::class.java)
                }
                    .postSendNotificationToken(SendNotificationTokenBody(token))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .map { sendNotificationToken -> token to sendNotificationToken }
                    .toMaybe()
            } ?: Maybe.empty()
        }.doOnSuccess { (token, sendNotificationToken) ->
            val application = AllPointRewardsApplication.instance
            Log.d(TAG, "PushToken: syncToken(); response: $sendNotificationToken")
            // The token is remembered when Success is true or when the server says it already has
            // it. Any other response leaves it unremembered, so the next run posts it again, while
            // this job still finishes without a retry.
            if (sendNotificationToken.Success == true
                || sendNotificationToken.Message == "Token already exists!"
            ) {
                with(AllPointRewardsApplication.instance.defaultSharedPreferences) {
                    edit().putString(application.getString(R.string.pref_synced_push_notification_token), token).apply()
                }
            }
        }.map {}
}

/**
 * This is the same scope as the literal passed to deleteToken in delete.
 */
private const val tokenScope = "FCM"

internal val TAG = PushNotificationTokenService::class.java.simpleName

/**
 * Blocking fetch that returns null on any failure and logs every failure except IOException.
 */
fun Context.getPushNotificationToken(): String? = try {
    FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_defaultSenderId), tokenScope)
} catch (e: Throwable) {
    if (e !is IOException) {
        logThrowable(e)
    }
    null
}

/**
 * Fetches the token on the io scheduler and delivers it on the main thread. Any error becomes
 * Option.none(), so this Single does not fail and the sync treats the case as a token that is not
 * ready.
 */
fun Context.pushNotificationTokenSingle(): Single<Option<String>> =
        Single.fromCallable(Callable {
            FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_defaultSenderId), tokenScope).toOption()
        })
                .onErrorReturnItem(Option.none())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

/**
 * Requires an exact, case-sensitive name match: "Sync" gives Sync, while "sync" or any other
 * string gives null.
 */
internal fun String.toPushNotificationTokenJobTag(): PushNotificationTokenJobTag? = try {
    PushNotificationTokenJobTag.valueOf(this)
} catch (e: IllegalArgumentException) {
    null
}
