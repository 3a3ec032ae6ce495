/*
 * Holds one host's connectivity state: the activity used to build dialogs, the subject that
 * carries each dialog outcome, and the dialog currently stored. The connectivity extension
 * functions read and write all three.
 */
package com.evrovia.allpointsrewards.view.connectivity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.subjects.PublishSubject

typealias ConnectivityMixin = ConnectivityHost
typealias ConnectivityHolder = ConnectivityHost

class ConnectivityHost(
    val activity: AppCompatActivity
) {
    val connectivitySubject: PublishSubject<ConnectivityState> = PublishSubject.create()
    var dialog: AlertDialog? = null
}
