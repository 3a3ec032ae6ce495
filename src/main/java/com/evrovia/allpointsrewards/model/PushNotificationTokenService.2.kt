package com.evrovia.allpointsrewards.model

import android.content.Context
import b.b.a.b.a_2
import b.b.w
import com.google.firebase.iid.FirebaseInstanceId
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.util.rx.toOption
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.giant.R
import java.io.IOException
import java.util.concurrent.Callable

private const val tokenScope = "FCM"

internal val TAG = PushNotificationTokenService::class.java.simpleName

/**
 * Returns null when the token cannot be fetched. IOExceptions are expected failures and are not
 * logged; any other Throwable is logged first.
 */
fun Context.getPushNotificationToken(): String? = try {
    FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_defaultSenderId), tokenScope)
} catch (e: Throwable) {
    if (e !is IOException) {
        logThrowable(e)
    }
    null
}

fun Context.pushNotificationTokenSingle(): w<Option<String>> =
        w.c(Callable {
            FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_defaultSenderId), tokenScope).toOption()
        })
                .c(Option.none())
                .b(b.b.i.a_2.a())
                .a(a_2.a())

/**
 * Maps a stored tag string back to its enum constant. An unknown name yields null instead of
 * throwing.
 */
internal fun toPushNotificationTokenJobTag(s: String): PushNotificationTokenJobTag? = try {
    PushNotificationTokenJobTag.valueOf(s)
} catch (e: IllegalArgumentException) {
    null
}
