/*
 * Shows a screen of notification toggles loaded from ConsumerService and sends them back when the
 * screen stops. onStart reads stored login values, fetches the settings list, caches it in
 * notificationSettings and builds toggle, text and divider rows for SettingsAdapter. Each toggle
 * only edits the status of the matching entry in that cached list. onStop uploads the cached list
 * while the session is logged in and disposes the load, so the next onStart fetches the list
 * again.
 */
package com.evrovia.allpointsrewards.view.notificationSettingsActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.flatMap
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.enqueueMixpanelSync
import com.evrovia.allpointsrewards.core.session.LoggedInEmail
import com.evrovia.allpointsrewards.core.session.LoggedInPassword
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.network.buildAuthHeader
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationSetting
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.linkifyText
import com.evrovia.allpointsrewards.view.settingsScreen.CharSequenceItem
import com.evrovia.allpointsrewards.view.settingsScreen.DividerItem
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsAdapter
import com.evrovia.allpointsrewards.view.settingsScreen.ToggleItem
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class NotificationSettingsActivity : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity, MenuHost {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, NotificationSettingsActivity::class.java)
    }

    /**
     * Assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    private lateinit var settingsService: ConsumerService
    private lateinit var settings: RecyclerView
    private lateinit var loadingSettings: ProgressBar
    /**
     * Disposed in onStop so a late response cannot touch the views of a stopped screen.
     */
    private var subscription: Disposable? = null
    /**
     * Stays null until a load succeeds, and then nothing is uploaded; toggle callbacks change its
     * entries in place.
     */
    private var notificationSettings: List<NotificationSetting>? = null
    /**
     * program holds the LoggedInEmail email and account the LoggedInPassword password; both go to
     * buildAuthHeader for the load and the upload.
     */
    private var program: String? = null
    private var account: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        settingsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(ConsumerService::class.java)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar { title = getString(R.string.notifications) }
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        // Must follow setContentView, which inflates the layout these ids belong to.
        settings = findViewById(R.id.settings)
        loadingSettings = findViewById(R.id.loadingSettings)
    }

    override fun onStart() {
        super.onStart()
        // If either stored value is missing, the activity finishes and return leaves onStart, so
        // no request starts.
        program = LoggedInEmail.load()?.email ?: run { finish(); return }
        account = LoggedInPassword.load()?.password ?: run { finish(); return }

        // The request is made with the consumer guid. The progress bar is
        // visible only while the request runs.
        subscription = consumerGuid().toSingle()
            .flatMap { guid -> settingsService.getNotificationSettings(buildAuthHeader(program, account), guid).compose(applyConnectivityRetry(this)) }
            .compose(singleWithCallbacks(
                { loadingSettings.visibility = View.VISIBLE },
                { loadingSettings.visibility = View.GONE }))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                notificationSettings = response
                // Each callback finds the setting whose title equals a NotificationChannel title
                // and sets its status to the switch state; if no entry has that title, the change
                // is dropped. Initial states come from findStatus on the response.
                val toggleItems = listOf(
                    ToggleItem(getString(R.string.push_notifications),
                        getString(R.string.notifications_sub_text),
                        response.findStatus(NotificationType.NOTIFICATIONS),
                        { _, checked -> notificationSettings?.find { it.title == NotificationChannel.Notification.title }?.status = checked }),
                    ToggleItem(getString(R.string.email),
                        getString(R.string.email_sub_text),
                        response.findStatus(NotificationType.EMAIL),
                        { _, checked -> notificationSettings?.find { it.title == NotificationChannel.Email.title }?.status = checked }),
                    ToggleItem(getString(R.string.text_message),
                        getString(R.string.text_message_sub_text),
                        response.findStatus(NotificationType.TEXT_MESSAGE),
                        { _, checked -> notificationSettings?.find { it.title == NotificationChannel.TextMessage.title }?.status = checked })
                )
                // The terms text is linkified only when getText returns a Spanned; empty text
                // gives an empty list, so no text row is added.
                val textItem = getText(R.string.notification_terms_and_conditions).let { text ->
                    (text as? Spanned)?.let { linkifyText(it) } ?: text
                }.let { listOfNotNull(it.takeIf(CharSequence::isNotEmpty)?.let(::CharSequenceItem)) }
                // Three toggles plus the terms text give four rows, which intersperse turns into
                // seven: toggle, divider, toggle, divider, toggle, divider, text. Without text
                // there are five. The list is never empty, which intersperse needs because it
                // calls first(), and one DividerItem instance fills every gap.
                settings.adapter = SettingsAdapter(this, (toggleItems + textItem).intersperse(DividerItem()))
            }, {
                // The error goes to the handler from buildErrorHandler, which is given a callback
                // that finishes the activity.
                Option.of(it).flatMap(buildErrorHandler { finish() })
            })
    }

    override fun onStop() {
        super.onStop()
        // The upload's Disposable is not kept, so stopping the activity does not cancel it.
        // Success calls enqueueMixpanelSync, and a failure is ignored.
        if(SessionPreferences.isLoggedIn()) {
            notificationSettings?.also {
                settingsService.putNotificationSettings(buildAuthHeader(program, account), SessionPreferences.getUserGuid().orEmpty(), it)
                    .compose(applyConnectivityRetry(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ enqueueMixpanelSync() }, { })
            }
        }
        // This cancels only the load. If a restart's load has not finished, notificationSettings
        // still holds the previous list.
        subscription?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to the shared handler after the framework's own handling.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
