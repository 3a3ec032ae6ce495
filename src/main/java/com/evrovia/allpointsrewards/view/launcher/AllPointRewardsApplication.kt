/*
 * Builds and holds the process-wide shared services: HTTP clients, Retrofit clients, Gson,
 * preferences, databases and the job dispatcher. Each one is created lazily on first access.
 * onCreate stores the static instance and may reset default preferences. It then installs RxJava
 * hooks, fills AppConfig and the session key, and sets up Mixpanel and the Picasso singleton.
 * Subclass hooks run in a fixed order: onPreInit, then setBaseUrl, then location receiver
 * registration, then onAppInitialized. Subclasses also get two OkHttp builder hooks that run after
 * all default client settings.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.database.PersistentDatabase
import com.evrovia.allpointsrewards.core.database.VolatileDatabase
import com.evrovia.allpointsrewards.core.geofence.receivers.IntentFilterHandler
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelProvider
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.TLSSocketFactory
import com.evrovia.allpointsrewards.network.HeadersInterceptor
import com.evrovia.allpointsrewards.network.RetrofitClient
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.nullIfEmpty
import com.evrovia.giant.BuildConfig
import com.evrovia.giant.R
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.fabric.sdk.android.Fabric
import io.reactivex.Scheduler
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * The class is open so subclasses can override the protected hooks; the lint suppression covers
 * the class not being listed in the manifest.
 */
@SuppressLint("Registered")
open class AllPointRewardsApplication : Application() {

    val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(applicationContext)
    }

    /**
     * Shared by both lazy clients, which differ only in connect timeout; the subclass builder
     * hooks run last, after headers, socket factory, pinner and timeout are in place.
     */
    private fun buildHttpClient(timeoutSeconds: Long): OkHttpClient {
        val headers = mutableMapOf(
                Pair(getString(R.string.retailer_id_header), getString(R.string.app_retailer_value)),
                Pair(
                        getString(R.string.device_os_header),
                        getString(R.string.OS)
                ),
                Pair(
                        getString(R.string.application_version_header),
                        "6.2.4"
                ),
                Pair(getString(R.string.device_id_header), getDeviceId(this)),
                Pair(getString(R.string.client_source_header), getString(R.string.client_source_value))
        )
        val builder = OkHttpClient.Builder()
        // Only on API 19 and below does a custom socket factory replace the platform default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            builder.sslSocketFactory(TLSSocketFactory())
        }

        val certificatePinner = CertificatePinner.Builder()
        // Only the release build type gets a pin; other builds receive an empty pinner, which
        // checks nothing.
        if (BuildConfig.BUILD_TYPE == "release")
            certificatePinner.add("*.loyalty-service.example", "sha256/eTfp/M7zcxd9QYqrzaUl9pZxDrzXLoPW16jOCL1mm28=")
        builder.certificatePinner(certificatePinner.build())
        // Only the connect timeout is set here; read and write timeouts stay at OkHttp defaults
        // unless a hook changes them.
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        // The header interceptor is added only when nullIfEmpty yields a non-null map.
        headers.nullIfEmpty()?.let { builder.addNetworkInterceptor(HeadersInterceptor(it)) }
        builder.configureBuilder()
        builder.configureSecondaryBuilder()
        return builder.build()
    }

    /**
     * buildHttpClient discards the returned builder, so an override must change the receiver in
     * place rather than return a new builder.
     */
    protected open fun OkHttpClient.Builder.configureBuilder(): OkHttpClient.Builder {
        return this
    }

    protected open fun OkHttpClient.Builder.configureSecondaryBuilder(): OkHttpClient.Builder {
        return this
    }

    /**
     * The timeout comes from an integer resource in seconds. This client backs three Retrofit
     * clients and the Picasso downloader, so onCreate builds it when it sets up Picasso.
     */
    val okHttpClient: OkHttpClient by lazy {
        buildHttpClient(
                resources.getInteger(R.integer.default_network_timeout).toLong()
        )
    }

    /**
     * A 60-second connect timeout, used only by ziplineLongNetwork.
     */
    val okHttpClientLongTimeout: OkHttpClient by lazy { buildHttpClient(60) }

    val oniNetwork: RetrofitClient by lazy {
        RetrofitClient(
                baseUrl = "https://api2.loyalty-service.example/",
                okHttpClient = okHttpClient
        )
    }

    val mixpanelNetwork: RetrofitClient by lazy {
        RetrofitClient(
                baseUrl = getString(R.string.mixpanelApiBaseUrl),
                okHttpClient = okHttpClient
        )
    }

    val ziplineNetwork: RetrofitClient by lazy {
        RetrofitClient(
                baseUrl = getString(R.string.ziplineBaseUrl),
                okHttpClient = okHttpClient
        )
    }

    /**
     * Same base URL as ziplineNetwork, but it runs on the 60-second client.
     */
    val ziplineLongNetwork: RetrofitClient by lazy {
        RetrofitClient(
                baseUrl = getString(R.string.ziplineBaseUrl),
                okHttpClient = okHttpClientLongTimeout
        )
    }

    val gson: Gson by lazy { Gson() }

    val firebaseJobDispatcher: FirebaseJobDispatcher by lazy {
        FirebaseJobDispatcher(GooglePlayDriver(applicationContext))
    }

    val defaultSharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

    val loginSharedPreferences: SharedPreferences by lazy {
        applicationContext.getSharedPreferences("login_shared_pref", Context.MODE_PRIVATE)
    }

    val rxDefaultSharedPreferences: RxSharedPreferences by lazy {
        RxSharedPreferences.create(defaultSharedPreferences)
    }

    val persistentDatabase: PersistentDatabase by lazy { PersistentDatabase.getInstance(this) }

    val volatileDatabase: VolatileDatabase by lazy { VolatileDatabase.getInstance(this) }

    /**
     * Step order matters: instance and AppConfig values are set before the hooks, so subclass code
     * can rely on them.
     */
    override fun onCreate() {
        super.onCreate()
        // Assigned first so that anything later in onCreate can reach the application through the
        // companion.
        instance = this

        // Until the app information has been shown, the default preferences are wiped on each
        // launch; apply() clears the in-memory copy at once and writes to disk asynchronously.
        if (!SessionPreferences.isAppInformationShown(applicationContext)) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().clear().apply()
        }

        initCrashlytics()

        // Rx's main-thread scheduler is replaced by one that posts asynchronous messages to the
        // main looper.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(MainThreadScheduler)
        // Errors that reach RxJava's global handler are logged instead of being rethrown.
        RxJavaPlugins.setErrorHandler(ErrorLogger)

        AppConfig.secondaryValue = retailerValue
        AppConfig.appName = getString(R.string.app_name)
        // Seeded from the stored consumer id; setSessionKey can replace it later.
        sessionKey = SessionPreferences.getConsumerId()

        val mixpanel = MixpanelProvider.getMixpanel(this)
        mixpanel.registerSuperPropertiesMap(
                hashMapOf<String, Any>(
                        EventProperties.platform to EventValues.android
                )
        )
        // Picasso accepts a singleton only once per process and throws if one already exists, so
        // this must run before any Picasso.get/with call.
        Picasso.setSingletonInstance(Picasso.Builder(applicationContext)
                .downloader(OkHttp3Downloader(okHttpClient))
                .build())

        // onPreInit runs before setBaseUrl, so any baseUrl a subclass writes in onPreInit is
        // overwritten unless setBaseUrl is also overridden.
        onPreInit()
        setBaseUrl()

        // listen for location provider changes
        registerReceiver(
                IntentFilterHandler(),
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )

        // Runs after the location receiver is registered and before the Maps SDK is initialized.
        onAppInitialized()

        MapsInitializer.initialize(applicationContext)
    }

    /**
     * Default endpoint for AppConfig; subclasses override this to point elsewhere.
     */
    protected open fun setBaseUrl() {
        AppConfig.baseUrl = "https://ws.loyalty-service.example/"
    }

    protected open fun initCrashlytics() {
        Fabric.with(applicationContext, Crashlytics())
    }

    protected open fun onPreInit() {}

    protected open fun onAppInitialized() {}

    // region singleton
    companion object {
        private val TAG = AllPointRewardsApplication::class.java.simpleName

        /**
         * Process-wide and in-memory only; it resets to the stored consumer id on every onCreate.
         */
        private var sessionKey: String? = null

        fun setSessionKey(key: String?) {
            sessionKey = key
        }

        fun getSessionKey(): String? = sessionKey

        lateinit var instance: AllPointRewardsApplication
            private set
    }
    // endregion singleton

    // region object expressions
    private object MainThreadScheduler : Function<Callable<Scheduler>, Scheduler> {
        /**
         * The supplied default scheduler is ignored; the result is always a main-looper scheduler
         * with asynchronous messages enabled.
         */
        override fun apply(it: Callable<Scheduler>): Scheduler = AndroidSchedulers.from(Looper.getMainLooper(), true)
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.logThrowable()
        }
    }

    // endregion object expressions
}
