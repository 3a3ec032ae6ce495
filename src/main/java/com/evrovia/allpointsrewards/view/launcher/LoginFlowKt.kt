/*
 * Runs a one-shot login request on top of an activity. requestLogin returns a saved LoginId at
 * once, or starts the registration screen and waits for its result. The activity must forward its
 * onActivityResult to handleActivityResult, which clears the pending flag and publishes the
 * outcome on the shared subject that waiting requests read. Results are delivered on the main
 * thread.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import com.evrovia.allpointsrewards.core.session.LoginId
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.view.activityKey
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterResult
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

val ActivityHost.activity: Activity get() = loginState.activity
@JvmName("getActivityOf") fun getActivity(host: ActivityHost): Activity = host.activity
fun getLoginIdResult(host: ActivityHost): Observable<Option<LoginId>> = host.requestLogin().toObservable()
private val ActivityHost.resultSubject: PublishSubject<Option<LoginId>> get() = loginState.resultSubject
private var ActivityHost.isLoggedIn: Boolean
    get() = loginState.loggedIn
    set(value) { loginState.loggedIn = value }

/**
 * The result is Option.some only for a Registered result code, and only when LoginId.load then
 * finds an ID. Any other code gives none.
 */
fun ActivityHost.handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Only handles the result of the registration screen started by requestLogin
    if (requestCode == activity.activityKey) {
        isLoggedIn = false
        resultSubject.onNext(
            unitIf(resultCode == RegisterResult.Registered.ordinal)
                ?.let { LoginId.load() }
                ?.let { Option.some(it) }
                ?: Option.none()
        )
        return true
    }
    return false
}

fun ActivityHost.requestLogin(): Single<Option<LoginId>> {
    return Single.just(Unit)
        .flatMap {
            val existingKey = LoginId.load()
            if (existingKey != null) {
                Single.just(Option.some(existingKey))
            } else {
                // The flag keeps overlapping requests from opening the registration screen twice.
                // Every request already subscribed receives the same next result.
                if (!isLoggedIn) {
                    isLoggedIn = true
                    activity.startActivityForResult(activity.getRegisterIntent(), activity.activityKey)
                }
                resultSubject.take(1).firstOrError()
            }
        }
        .observeOn(AndroidSchedulers.mainThread())
}
