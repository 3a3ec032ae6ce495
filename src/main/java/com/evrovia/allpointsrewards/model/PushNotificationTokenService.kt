package com.evrovia.allpointsrewards.model

import android.content.Context
import android.util.Log
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Trigger
import com.google.firebase.iid.FirebaseInstanceId
import com.evrovia.allpointsrewards.core.mixpanel.getMixpanel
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

/**
 * Sends the push token to the server; the last synced token is kept in preferences so an unchanged
 * token is not sent again.
 */
class PushNotificationTokenService : JobService() {

    companion object {

        /**
         * One live subscription per tag, shared by all service instances; onStopJob disposes
         * through it.
         */
        private val tagToDisposable: MutableMap<PushNotificationTokenJobTag, Disposable> = mutableMapOf()

        fun delete(context: Context) {
            Log.d(TAG, "PushToken: delete()")
            try {
                FirebaseInstanceId.getInstance().b(
                    AllPointRewardsApplication.getInstance().getString(R.string.gcm_defaultSenderId),
                    "FCM"
                )
                Log.d(TAG, "PushToken: delete(); success")
            } catch (throwable: Throwable) {
                // IOException is dropped without logging, other failures are logged, and resync
                // runs either way.
                when (throwable) {
                    !is IOException -> logThrowable(throwable)
                }
            }
            resync()
        }

        fun resync() {
            Log.d(TAG, "PushToken: resync()")
            // Clearing the stored token makes the next sync send even an unchanged token.
            AllPointRewardsApplication.getInstance().defaultSharedPreferences.edit()
                .putString(
                    AllPointRewardsApplication.getInstance().getString(R.string.pref_synced_push_notification_token),
                    null
                ).apply()
            schedulePushTokenSync()
        }

        private fun schedulePushTokenSync() {
            Log.d(TAG, "PushToken: sync()")
            val firebaseJobDispatcher = AllPointRewardsApplication.getInstance().firebaseJobDispatcher
            // Replaces any pending job with this tag; the zero-to-zero window asks to run as soon
            // as any network is available.
            firebaseJobDispatcher.b(
                firebaseJobDispatcher.a()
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
        val tag = jobParameters.tag.toPushNotificationTokenJobTag()
        // Returning true keeps the job open until jobFinished; an unknown tag returns false.
        return tag?.let { tag ->
            tagToDisposable.getOrPut(tag) {
                syncPushNotificationToken()
                    .subscribeOn(Schedulers.a())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.d(TAG, "PushToken: onStartJob(); finished successfully $tag")
                        // Remove the entry before finishing so a later start for this tag is not
                        // skipped by getOrPut.
                        tagToDisposable -= tag
                        jobFinished(jobParameters, false) // no rescheduling needed on success
                    }, { throwable ->
                        Log.d(TAG, "PushToken: onStartJob(); $throwable")
                        tagToDisposable -= tag
                        // Failure asks the dispatcher to reschedule after the entry is cleared.
                        jobFinished(jobParameters, true) // reschedule on failure
                        logThrowable(throwable)
                    })
            }
        } != null
    }

    /**
     * True, meaning reschedule, only when a running sync was disposed; otherwise false.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "PushToken: onStopJob(); ${jobParameters.tag}")
        val tag = jobParameters.tag.toPushNotificationTokenJobTag()
        return tag?.let { tag ->
            tagToDisposable[tag]?.let { disposable ->
                tagToDisposable -= tag
                disposable.dispose()
                true
            }
        } ?: false
    }

    /**
     * Completes empty when no token is available yet or it equals the stored one; otherwise posts
     * it and emits once the response arrives.
     */
    private fun syncPushNotificationToken(): Maybe<Unit> = pushNotificationTokenSingle(this)
        .flatMapMaybe { optionToken ->
            val loginId = LoggedInUserKey.userKey?.userKey
            (optionToken.getOrNull() ?: run {
                Log.d(TAG, "PushToken: syncToken(); token not ready")
                null
            })?.let { token ->
                when (AllPointRewardsApplication.getInstance().defaultSharedPreferences
                    .getString(getString(R.string.pref_synced_push_notification_token), null)) {
                    // Matches the stored token, so no request is made.
                    token -> {
                        Log.d(TAG, """
                            PushToken: syncToken();
                            - already synced
                            - loginId: $loginId
                            - deviceId: ${this.getDeviceId()}
                            - token: $token""".trimIndent()
                        )
                        null
                    }
                    else -> token
                }
            }?.let { token ->
                if (SessionPreferences.isLoggedIn()) {
                    getMixpanel().people.d()
                    getMixpanel().people.b(token)
                }
                Log.d(TAG, """
                    PushToken:
                    syncToken();
                    - loginId: $loginId
                    - deviceId: ${this.getDeviceId()}
                    - token: $token""".trimIndent()
                )
                with(AllPointRewardsApplication.getInstance().oniNetwork) {
                    retrofit.create(SendNotificationTokenService::class.java)
                }
                    .postSendNotificationToken(SendNotificationTokenBody(token))
                    .subscribeOn(Schedulers.b())
                    .observeOn(Schedulers.a())
                    .map { sendNotificationToken -> token to sendNotificationToken }
                    .toMaybe()
            } ?: Maybe.empty()
        }.doOnSuccess { (token, sendNotificationToken) ->
            val application = AllPointRewardsApplication.getInstance()
            Log.d(TAG, "PushToken: syncToken(); response: $sendNotificationToken")
            // Acceptance or the duplicate message both count as synced; any other response leaves
            // the stored token as it was, so the next run sends it again.
            if (sendNotificationToken.success == true
                || sendNotificationToken.message == "Token already exists!"
            ) {
                with(AllPointRewardsApplication.getInstance().defaultSharedPreferences) {
                    edit().putString(application.getString(R.string.pref_synced_push_notification_token), token).apply()
                }
            }
        }.map {}
}
