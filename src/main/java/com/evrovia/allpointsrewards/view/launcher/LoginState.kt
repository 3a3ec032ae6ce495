package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import com.evrovia.allpointsrewards.core.session.LoginId
import com.evrovia.allpointsrewards.rx.option.Option
import io.reactivex.subjects.PublishSubject

/**
 * resultSubject is a PublishSubject, so a result emitted while nobody is subscribed is lost.
 */
class LoginState(val activity: Activity) {
    val resultSubject: PublishSubject<Option<LoginId>> = PublishSubject.create<Option<LoginId>>()

    // True while a login request waits for the registration screen's result
    var loggedIn = false
}
