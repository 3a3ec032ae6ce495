/*
 * Keeps the activity and current share configuration, starting from the default one.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.rx.either.Either

class ShareHolder(val activity: AppCompatActivity) {
    var shareConfig: Either<() -> Unit, Unit> = defaultConfig
}
