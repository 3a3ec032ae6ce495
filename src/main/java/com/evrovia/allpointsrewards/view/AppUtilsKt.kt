/*
 * Shared top-level helpers for the view layer: JSON output through the application's Gson,
 * Crashlytics logging, packing intent extras, distance and price formatting, color math, emulator
 * and root checks, blocking HTTP and JSON helpers, and small Android UI conveniences. Many
 * functions read AllPointRewardsApplication.instance for its default SharedPreferences,
 * okHttpClient or gson, so that instance must exist before they run. Distance text goes through
 * formatDistance, which picks a string resource and then hands the result to
 * convertMilesToKilometers. checkRootAndExit chains detectEmulator and detectRoot, and a reason
 * from either leads to a dialog that finishes the activity.
 */
package com.evrovia.allpointsrewards.view

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evrovia.allpointsrewards.core.config.isDistanceUnitConversionEnabled
import com.evrovia.allpointsrewards.core.config.isGeofenceEnabled
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.async.executeAsync
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults.rightUnit
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.form.Country
import com.evrovia.giant.BuildConfig
import com.evrovia.giant.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.Request
import okhttp3.RequestBody

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection.HTTP_OK
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Top-level property, so it is read once when this file's class is initialized; the application
 * instance must already be set by then.
 */
val gsonInstance = AllPointRewardsApplication.instance.gson

/**
 * Both toJson forms compile to the same JVM signature, which is why the extension form below
 * carries its own JvmName.
 */
inline fun <reified A> toJson(value: A): String = gsonInstance.toJson(value)

@JvmName("toJsonOf") inline fun <reified A> A.toJson(): String = gsonInstance.toJson(this)

/**
 * A blank retailer resource becomes null, so callers only need a null check.
 */
val Context.retailerValue: String? get() = getString(R.string.app_retailer_value).nullIfBlank()

fun String?.ensureHttps(): String? {
    return when {
        this == null -> this
        !"^https?://".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(this) -> "https://$this"
        else -> this
    }
}

fun Throwable.logToCrashlytics() {
    Crashlytics.logException(this)
}

/**
 * Writes to logcat at error level under a fixed tag, then reports the same throwable to
 * Crashlytics. The message may be null.
 */
fun Throwable.logThrowable() {
    Log.e("AllPointRewards", message, this)
    logToCrashlytics()
}

/**
 * Java-friendly form; the JvmName keeps it from clashing with the extension, which has the same
 * JVM signature.
 */
@JvmName("logThrowableOf") fun logThrowable(throwable: Throwable) = throwable.logThrowable()

/**
 * Only non-null arguments are sent, so an omitted field keeps whatever value Crashlytics already
 * had.
 */
fun setCrashlyticsUser(userId: String? = null, username: String? = null, email: String? = null) {
    userId?.let { Crashlytics.setUserIdentifier(it) }
    username?.let { Crashlytics.setUserName(it) }
    email?.let { Crashlytics.setUserEmail(it) }
}

/**
 * Passes null for all three fields that setCrashlyticsUser can set.
 */
fun clearCrashlyticsUser() {
    Crashlytics.setUserIdentifier(null)
    Crashlytics.setUserName(null)
    Crashlytics.setUserEmail(null)
}

fun logToCrashlytics(message: String) {
    Crashlytics.log(message)
}

/**
 * A null value adds no key at all. Because the branches are tested in order, a value that is both
 * Serializable and Parcelable is stored as Serializable. Any type that is not listed throws a
 * plain Exception naming the key and the runtime class.
 */
fun putExtras(intent: Intent, vararg params: Pair<String, Any?>) {
    params.forEach {
        val value = it.second
        when (value) {
            null     -> Unit
            is Int     -> intent.putExtra(it.first, value)
            is Long    -> intent.putExtra(it.first, value)
            is CharSequence -> intent.putExtra(it.first, value)
            is String  -> intent.putExtra(it.first, value)
            is Float   -> intent.putExtra(it.first, value)
            is Double  -> intent.putExtra(it.first, value)
            is Char    -> intent.putExtra(it.first, value)
            is Short   -> intent.putExtra(it.first, value)
            is Boolean -> intent.putExtra(it.first, value)
            is Serializable  -> intent.putExtra(it.first, value)
            is Bundle  -> intent.putExtra(it.first, value)
            is Parcelable    -> intent.putExtra(it.first, value)
            is Array<*> -> {
                // Object arrays are dispatched by their element type and stored through the
                // Serializable overload, which works because Java arrays are Serializable. An
                // Array of any other element type throws.
                when{
                    value.isArrayOf<CharSequence>() -> {
                        intent.putExtra(it.first, value as Serializable)
                    }
                    value.isArrayOf<String>() -> {
                        intent.putExtra(it.first, value as Serializable)
                    }
                    value.isArrayOf<Parcelable>() -> {
                        intent.putExtra(it.first, value as Serializable)
                    }
                    else -> throw Exception("Intent extra ${it.first} has wrong type ${value.javaClass.name}")
                }
            }
            is IntArray -> intent.putExtra(it.first, value)
            is LongArray -> intent.putExtra(it.first, value)
            is FloatArray -> intent.putExtra(it.first, value)
            is DoubleArray -> intent.putExtra(it.first, value)
            is CharArray -> intent.putExtra(it.first, value)
            is ShortArray -> intent.putExtra(it.first, value)
            is BooleanArray -> intent.putExtra(it.first, value)
            else -> throw Exception("Intent extra ${it.first} has wrong type ${value.javaClass.name}")
        }
    }
}

/**
 * Whitespace-only text counts as blank, so "  " also becomes null.
 */
fun String?.nullIfBlank() = if (isNullOrBlank()) null else this

/**
 * A saved user choice wins. Otherwise the default is metric unless the locale country is LR, MM or
 * US. A null locale gives a null country, which is not in that list, so it defaults to metric.
 */
fun Context.isMetricPreferred(): Boolean =
        AllPointRewardsApplication.instance.defaultSharedPreferences.getBoolean(
            "isMetricSelected", getLocale()?.country !in listOf("LR", "MM", "US"))

/**
 * Writes the same key that isMetricPreferred reads; apply() saves asynchronously.
 */
fun setMetricSelected(metricSelected: Boolean) {
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putBoolean("isMetricSelected", metricSelected).apply()
}

/**
 * A number below zero gives "", a number of 10 or more uses the far-distance format, and smaller
 * numbers use distance_format_f. Text that does not parse, or null, is passed raw to
 * distance_format_s. For example "12.3" takes the far format and "abc" takes the string format.
 * Every result then goes through convertMilesToKilometers.
 */
fun formatDistance(distance: String?, context: Context): String = (distance?.toFloatOrNull()?.let {
    (if (it < 0) "" else if (it >= 10) getFormattedString(R.string.far_distance_format_f, it) else getFormattedString(R.string.distance_format_f, it))
        ?: getFormattedString(R.string.distance_format_s, distance)
}
    ?: getFormattedString(R.string.distance_format_s, distance)).convertMilesToKilometers(context)

fun String.convertMilesToKilometers(context: Context): String {
    // Returns the text unchanged unless the conversion feature is on and the user prefers metric.
    if (!isDistanceUnitConversionEnabled || !context.isMetricPreferred()) return this
    // Group 1 is the leading boundary (start, whitespace or quote), group 2 the number with an
    // optional decimal part, group 4 an optional "+", group 5 one of three localized mile words,
    // and group 6 the trailing boundary. Matching ignores letter case.
    val regex = """(^|\s|")(([0-9]*\.)?[0-9]+)(\+)?\s(${context.getString(R.string.mi_one)}|${context.getString(R.string.miles_one)}|${context.getString(R.string.miles_many)})($|\s|")"""
        .toRegex(RegexOption.IGNORE_CASE)
    // Each match is rebuilt from its boundary groups, the converted number, the "+" if present and
    // a kilometre word. The mi_one word maps to ki and the miles words map to kilometer. A plural
    // string is used only when the value is whole (value % 1 == 0.0); otherwise the *_other string
    // is used.
    return regex.replace(this) { match ->
        val roundedAmount = match.groupValues[2].toDouble() * 1.609344
        // Keeps about as many significant digits as the input had: digits in the input minus
        // integer digits of the kilometre value, floored at 0. For "2.5" that is 2 minus the 1
        // integer digit of 4.02336, so precision is 1, giving "4.0" and then "4" after
        // removeSuffix. For "0.5", 0.804672 becomes "0.8" and then ".8" after removePrefix.
        val precision =
                max(match.groupValues[2].filter { it.isDigit() }.length - roundedAmount.toString().split(".")[0].length, 0)
        // An exact zero skips formatting and prints "0".
        val formattedAmount = when (roundedAmount) {
            0.0  -> "0"
            else -> "%.${precision}f".format(roundedAmount).removePrefix("0").removeSuffix(".0")
        }
        "${match.groupValues[1]}$formattedAmount${match.groupValues[4]} ${when {
            match.groupValues[5] == context.getString(R.string.mi_one) -> when (roundedAmount % 1) {
                0.0  -> context.resources.getQuantityString(R.plurals.ki,
                    roundedAmount.toInt())
                else -> context.getString(R.string.ki_other)
            }
            match.groupValues[5] == context.getString(R.string.miles_one) || match.groupValues[5] == context.getString(
                    R.string.miles_many) -> when (roundedAmount % 1) {
                0.0  -> context.resources.getQuantityString(R.plurals.kilometer,
                    roundedAmount.toInt())
                else -> context.getString(R.string.kilometer_other)
            }
            else -> ""
        }
        }${match.groupValues[6]}"
    }
}

/**
 * Color operations
 */
fun Int.clampColorChannel() = when {
    // Limits a channel to 0..255; for example 300 becomes 255 and -4 becomes 0.
    this < 0   -> 0
    this > 255 -> 255
    else       -> this
}

/**
 * Scales each RGB channel by value and leaves alpha unchanged. With the default 0.25, 0xFF8040C0
 * has r 128, g 64 and b 192, which become 32, 16 and 48, giving 0xFF201030. A value above 1
 * lightens the color, and each channel is capped at 255.
 */
fun Int.darkenColor(value: Double = 0.25): Int {
    // -0x1000000 is 0xFF000000 as a signed Int, so this keeps the alpha byte in place without
    // shifting it.
    val a = (this and -0x1000000)
    val r = ((this shr 16) and 0xFF)
    val g = ((this shr 8) and 0xFF)
    val b = (this and 0xFF)
    val newR = (r * value).toInt().clampColorChannel()
    val newG = (g * value).toInt().clampColorChannel()
    val newB = (b * value).toInt().clampColorChannel()
    return a or (newR shl 16) or (newG shl 8) or newB
}

/**
 * Does nothing below API 21, because ValueAnimator.ofArgb and Window.statusBarColor need Lollipop.
 * The duration defaults to the platform's short animation time.
 */
fun Activity.animateStatusBarColor(
    from: Int, to: Int, duration: Int = resources.getInteger(
        android.R.integer.config_shortAnimTime)
) {
    if(isLollipopOrLater()) {
        val animation = ValueAnimator.ofArgb(from, to)
        animation.duration = duration.toLong()
        animation.addUpdateListener { animator ->
            window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor =
                    animator.animatedValue as Int
        }
        animation.start()
    }

}

/**
 * Returns a memoized version of the [Function0] [func].
 *
 * @param func the function to memoize.
 * @return a [Function0] that memoizes the result of [func].
 */
fun <T : Any> memoize(func: () -> T): () -> T {
    // The captured var doubles as the "not computed yet" marker. The T : Any bound means func
    // cannot return null, so after the first call func is not run again.
    var value: T? = null

    return {
        if (value == null) {
            value = func()
        }

        value!!
    }
}

/**
 * Returns the saved id if there is one. Otherwise it uses ANDROID_ID, or a random UUID if reading
 * that throws.
 */
fun getDeviceId(context: Context): String {
    val preferences = AllPointRewardsApplication.instance.defaultSharedPreferences
    // The trailing apply binds to the run block, not to the elvis result, so the id is saved only
    // when a new one has been made.
    return preferences.getString("device_id_shared_pref", null) ?: run {
        try {
            Secure.getString(context.contentResolver, Secure.ANDROID_ID)
        } catch (throwable: Throwable) {
            throwable.logToCrashlytics()
            UUID.randomUUID().toString()
        }
    }.apply { preferences.edit().putString("device_id_shared_pref", this).apply() }
}

/**
 * The stored code is considered only while less than three days have passed since
 * SessionPreferences recorded its retrieval time. Blank network country ISO values fall through,
 * and the final fallback is the United States code.
 */
fun Context.getCountryCode(): String {
    // Stored country code first (subject to the retrieval time check), then the network country, then the locale.
    return unitIf(System.currentTimeMillis()
                .minus(SessionPreferences.getCountryCodeRetrievalTime()) < TimeUnit.DAYS.toMillis(3))
            ?.let { SessionPreferences.getCountryCode() }
            ?: (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso?.nullIfBlank()
            ?: getLocale()?.country ?: Country.UNITED_STATES.isoCode
}

/**
 * TextUtils.concat keeps the spans of the superscript price after the "$" prefix.
 */
fun formatDollarAmount(amount: String?) = TextUtils.concat("$", formatPriceSuperscript(amount))

/**
 * Returns null when the price is null, is not a float, or its Float.toString form does not match
 * digits, a dot and digits (scientific notation such as "1.0E10" fails the match).
 */
fun formatPriceSuperscript(price: String?): Spanned? {

    val priceFormatted = price?.toFloatOrNull()?.toString()?.let {
        val priceRegex = "^(\\d*)(\\.\\d*)$".toRegex()
        priceRegex.find(it)?.groupValues?.let { priceGroupValues ->
            val whole = priceGroupValues.getOrNull(1).orEmpty()
            // Takes the dot plus up to three decimals, strips trailing zeros and then a lone dot.
            // For example ".50" becomes ".5", and ".0" becomes "." and then "".
            val decimals = priceGroupValues.getOrNull(2)?.take(4)?.trim('0')?.trimEnd('.') ?: ""
            // When exactly three decimals remain, the last one goes into the superscript. For
            // example "3.499" becomes "3.49" followed by a superscript "9", while "2.50" becomes
            // plain "2.5".
            val (decimal, fraction) = if (decimals.length == 4) {
                Pair(decimals.drop(1), decimals.last().toString())
            } else {
                Pair(decimals, "")
            }
            // The flags overload of fromHtml exists only from API 24; older versions use the
            // deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml("$whole$decimal<sup><small>$fraction</small></sup>",
                    Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml("$whole$decimal<sup><small>$fraction</small></sup>")
            }
        }
    }
    return priceFormatted
}

/**
 * let(block) returns Unit, which is not null, so orElse runs only when the price cannot be
 * formatted.
 */
fun String?.whenPriceFormatted(block: (Spanned) -> Unit, orElse: (() -> Unit)?) =
    formatPriceSuperscript(this)?.let(block) ?: orElse?.invoke()

/**
 * The JvmName keeps this Java-facing form from clashing with the extension of the same JVM
 * signature.
 */
@JvmName("whenPriceFormattedOf") fun whenPriceFormatted(price: String?, block: (Spanned) -> Unit, orElse: (() -> Unit)?) = price.whenPriceFormatted(block, orElse)

@Suppress("Deprecation")
val androidx.fragment.app.FragmentManager.isSupported: Boolean
    get() {
        // Reading this property pops the back stack. It yields true only when
        // popBackStackImmediate reports that something was popped.
        return try {
            // Any throw from popBackStackImmediate() is logged and reported as unsupported.
            popBackStackImmediate()
        } catch (throwable: Throwable) {
            throwable.logToCrashlytics()
            false
        }
    }

fun Context.getLocale(): Locale? {
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
            // Returns the first configured locale, or null when the locale list is empty. Older
            // versions read the single deprecated locale field.
            resources.configuration.locales.takeUnless { it.isEmpty() }?.get(0)
        }
        else                                           -> @Suppress("DEPRECATION") resources.configuration.locale
    }
}

fun Activity.getTintedDrawable(@DrawableRes drawableRes: Int, @ColorRes colorRes: Int = R.color.black_87): Drawable? {
    // mutate() gives this drawable its own state, so the tint does not carry over to other users
    // of the same resource.
    return ContextCompat.getDrawable(this, drawableRes)?.let { drawable ->
        DrawableCompat.wrap(drawable).mutate().also {
            DrawableCompat.setTint(it, ContextCompat.getColor(this, colorRes))
        }
    }
}

fun Intent.stringExtra(k: String): String? = getStringExtra(k)

fun <A : Parcelable> Intent.parcelableExtra(k: String): A? = getParcelableExtra(k)

/**
 * Actually starts the program and destroys the process at once. The result is true whenever exec
 * does not throw, so it reports "can be launched", not the process's outcome. A bare name such as
 * "su" is looked up by the runtime.
 */
fun canExecute(path: String) =
        try {
            Runtime.getRuntime().exec(path)?.destroy()
            true
        } catch (throwable: Throwable) {
            false
        }

/**
 * Checks build properties in a fixed order and returns Left with a reason for the first match, so
 * the order decides which reason is reported. Right(Unit) means none matched.
 */
fun detectEmulator(): Either<String, Unit> {
    return when {
        Build.FINGERPRINT.startsWith("generic")        -> Either.left("fingerprint \"generic\"")
        Build.FINGERPRINT.startsWith("unknown")        -> Either.left("fingerprint \"unknown\"")
        Build.MODEL.contains("google_sdk")             -> Either.left("model \"google_sdk\"")
        Build.MODEL.contains("Emulator")               -> Either.left("model \"Emulator\"")
        Build.MODEL.contains("Android SDK built for x86") -> Either.left(
            "model \"Android SDK built for x86\"")
        Build.MANUFACTURER.contains("Genymotion")      -> Either.left("manufacturer Genymotion")
        Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith(
            "generic")                                  -> Either.left(
            "brand \"generic\" and device \"generic\"")
        "google_sdk" == Build.PRODUCT                  -> Either.left("product \"google_sdk\"")
        else                                           -> rightUnit()

    }

}

// Runs each check in turn until one of them reports a reason.
fun detectRoot(): Either<String, Unit> {

    // Each later check runs only when the previous one returned Right, so the checks that start
    // processes are skipped once a reason is found.
    val testKeys = checkTestKeys()
    val suBinaryFiles = when (testKeys) {
        is Either.Left  -> testKeys
        is Either.Right -> checkSuBinaryFiles()
    }
    val suCommand = when (suBinaryFiles) {
        is Either.Left  -> suBinaryFiles
        is Either.Right -> checkSuCommand()
    }
    return when (suCommand) {
        is Either.Left  -> suCommand
        is Either.Right -> checkWhichSu()
    }

}

private fun checkTestKeys(): Either<String, Unit> {
    // test keys
    return when {
        // Build.TAGS may be null, and the == true comparison treats null as not matching.
        Build.TAGS?.contains("test-keys") == true -> Either.left("tags contains test-keys")
        else                                      -> rightUnit()
    }
}

private fun checkSuBinaryFiles(): Either<String, Unit> {
    // Only paths that exist are launched, and find stops at the first one that can be executed.
    // That path is named in the reason.
    return when (val path = listOf("/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su").filter { File(it).exists() }.find(::canExecute)) {
        null -> rightUnit()
        else -> Either.left("$path is executable")
    }
}

private fun checkSuCommand(): Either<String, Unit> {
    return unitIf(canExecute("su"))?.let { Either.left("su is executable") } ?: rightUnit()
}

@Suppress("TooGenericExceptionCaught", "SwallowedException")
private fun checkWhichSu(): Either<String, Unit> {
    // Runs "which su" and treats the first output line as a path to try. Empty output, a null
    // stream or any throwable all count as not rooted (Right).
    return try {
        Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))?.let { process ->
            (process.inputStream?.let { inputStream ->
                BufferedReader(InputStreamReader(inputStream))
                        .readLine()
                        ?.let { su ->
                            unitIf(canExecute(su))?.let {
                                Either.left("$su is executable")
                            } ?: rightUnit()
                        } ?: rightUnit()
            } ?: rightUnit()).also {
                // The which process is destroyed only after its output has been read.
                process.destroy()
            }
        } ?: rightUnit()
    } catch (t: Throwable) {
        rightUnit()
    }

}

fun Activity.checkRootAndExit() {

    // The block produces either a reason string or null. It checks only when BUILD_TYPE is
    // "release", so other build types always get null.
    executeAsync({
        when {
            BuildConfig.BUILD_TYPE == "release" -> {
                // A detected emulator is reported as the reason, and the root checks are skipped.
                val detected = when (val emulator = detectEmulator()) {
                    is Either.Left  -> emulator
                    is Either.Right -> detectRoot()
                }
                when (detected) {
                    is Either.Left  -> detected.value
                    is Either.Right -> null
                }
            }
            else                                -> null
        }
    }) {
        when (it) {
            null -> Unit
            else -> {
                // A failure in analytics logging is swallowed so that the blocking dialog is still
                // shown.
                try {
                    Answers.getInstance()
                            .logCustom(CustomEvent("Jailbroken").putCustomAttribute("device id",
                                getDeviceId(this)).putCustomAttribute("reason", it))
                } catch (e: Exception) {
                    /*ignore*/
                }
                // The dialog cannot be cancelled by back or by an outside tap, so its only exit is
                // OK, which finishes the activity.
                AlertDialog.Builder(this@checkRootAndExit).setMessage(getString(R.string.the_app_does_not_run_on_rooted_devices))
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            finish()
                        }.setCancelable(false).show()
            }
        }
    }
}

fun Float.toPx(): Float {
    // Uses the system display metrics, so it needs no Context. This ignores any density override a
    // particular Context may have.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this,
        Resources.getSystem().displayMetrics)
}

fun Int.toPx(): Int {
    // The result is truncated, not rounded: 3 dp at density 2.625 is 7.875 px, which becomes 7.
    return this.toFloat().toPx().toInt()
}

/**
 * The receiver is a drawable resource id, resolved through the application context. The result is
 * the wrapped drawable, tinted after mutate().
 */
fun Int.loadTintedDrawable(@ColorRes colorRes: Int): Drawable? {
    val d = ContextCompat.getDrawable(AllPointRewardsApplication.instance, this)
    return d?.let {
        DrawableCompat.wrap(d)?.also {
            DrawableCompat.setTint(
                    it.mutate(),
                    ContextCompat.getColor(AllPointRewardsApplication.instance, colorRes)
            )
        }
    }
}

/**
 * Returns the brightness that was set before, so the caller can restore it later. It returns null,
 * and writes nothing, when writing settings is not allowed or the current value cannot be read
 * (the -1 default). The change applies to the whole system.
 */
fun setScreenBrightness(brightness: Int): Int? {
    if(!canWriteSettings) return null
    val cr = AllPointRewardsApplication.instance.contentResolver
    val brightnessBefore = when(val value = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS, -1) ) {
        -1    -> null
        else  -> value
    }
    brightnessBefore?.let {
        android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness)
    }
    return brightnessBefore
}

val canWriteSettings: Boolean get() = when {
    // From API 23 the WRITE_SETTINGS access must be granted by the user; on earlier versions it is
    // assumed to be available.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> android.provider.Settings.System.canWrite(AllPointRewardsApplication.instance)
    else                       -> true
}

/**
 * Formats the number in the national style of the country's ISO region. Input that cannot be
 * parsed is returned unchanged.
 */
fun formatPhoneNumber(country: Country, phoneNumber: String): String = try {
    PhoneNumberUtil.getInstance()
        .run { format(parse(phoneNumber, country.isoCode), PhoneNumberUtil.PhoneNumberFormat.NATIONAL) }
}
catch (e: NumberParseException) {
    phoneNumber
}

fun View.OnFocusChangeListener?.chain(f: (View, Boolean) -> Unit): View.OnFocusChangeListener {
    val listener = this
    // Calls the previous listener first, if there is one, and then f. A null receiver gives a
    // listener that only runs f.
    return View.OnFocusChangeListener { view, hasFocus -> listener?.onFocusChange(view, hasFocus); f(view, hasFocus)}
}

fun OnItemSelectedListener?.chain(listener: OnItemSelectedListener): OnItemSelectedListener? {
    val previousListener = this
    // With no previous listener the new one is returned as is. Otherwise both are called for each
    // event, previous first. The result is never null despite its nullable type.
    return when(previousListener) {
        null -> listener
        else -> object : OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                previousListener.onNothingSelected(parent)
                listener.onNothingSelected(parent)
            }

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                previousListener.onItemSelected(parent, view, position, id )
                listener.onItemSelected(parent, view, position, id )
            }
        }
    }
}

fun isLollipopOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}

fun Activity.toggleKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0)
}

fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
    //Find the currently focused view, so we can grab the correct window token from it.
    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0);
}

fun Activity.finishWithResult(intent: Intent?, resultCode: Int, resultIntent: Intent?) {
    // The result is set before finish() so that it is delivered. An optional intent is started
    // before the activity finishes.
    setResult(resultCode, resultIntent)
    intent?.let(::startActivity)
    finish()
}

val Activity.activityKey: Int
    get() = hashCode() % 0xFFFF

fun TextView.setTextOrHide(text: String?) {
    // Null, empty and whitespace-only text all hide the view; otherwise the text is set and the
    // view is shown.
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

val Context.selectedDensityBucket: String?
    get() = resources.displayMetrics.density.let {
        // Thresholds are checked from the highest down. For example a density of 2.75 gives XXHDPI
        // and 1.0 gives MDPI. A negative density, or NaN, gives null.
        when {
            it >= 3.5f -> "XXXHDPI"
            it >= 2.625f -> "XXHDPI"
            it >= 2.0f -> "XHDPI"
            it >= 1.5f -> "HDPI"
            it >= 0f -> "MDPI"
            else -> null
        }
    }

val Activity.densityQualifierName: String
    get() = when (densityDpi) {
        120 -> "MDPI"
        160 -> "MDPI"
        240 -> "HDPI"
        320 -> "XHDPI"
        480 -> "XHDPI"
        else -> "XHDPI"
    }

val Activity.densityDpi: Int
    get() = DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }.densityDpi

/**
 * A missing entry becomes -1. The TypedArray is recycled after reading, so it must not be used
 * once this property has been read.
 */
val TypedArray.resourceIds get() = Array(length()) { getResourceId(it, -1) }.toList().also { recycle() }

/**
 * Pairs elements by position and stops at the shortest input. A 5-element list with arrays of
 * sizes 3 and 4 gives 3 triples. Each triple is (receiver element, other1 item, other2 item).
 */
fun <T, S, R> Iterable<T>.zip3(other1: Array<out R>, other2: Array<out S>): List<Triple<T, R, S>> {
    val arraySize = minOf(other1.size, other2.size)
    // Only sets the starting capacity. Iterables that are not collections assume 10.
    val listSize = collectionSizeOrDefault(10)
    val list = ArrayList<Triple<T, R, S>>(minOf(listSize, arraySize))
    var i = 0
    for (element in this) {
        if (i >= arraySize) break
        // Both arrays are read at the same index, and i is incremented only after the other2 read.
        list.add(Triple(element, other1[i], other2[i++]))
    }
    return list
}

fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int =
    if (this is Collection<*>) size else default

public fun <K, V> Map<K, V>?.nullIfEmpty(): Map<K, V>? = when {
    // Both null and an empty map give null.
    isNullOrEmpty() -> null
    else  -> this
}

fun fetchText(uri: Uri): Either<Exception, String> =
    try {
        // A blocking GET through the app's OkHttp client, wrapped for Firebase performance
        // tracking. Only status 200 is a success, and its body is read in full as a string. Other
        // statuses return Left with the response wrapped, an IOException returns Left, and other
        // exceptions propagate.
        FirebasePerfOkHttpClient.execute(AllPointRewardsApplication.instance.okHttpClient.newCall(
            Request.Builder().url(uri.toString()).get().build()))
                .let {
                when(it.code()) {
                    HTTP_OK -> Either.right(it.body()!!.string())
                    else -> Either.left(HttpResponseException(it))
                }
            }
    } catch (e: IOException) {
        Either.left(e)
    }

fun postText(uri: Uri, requestBody: RequestBody): Either<Exception, String>
    = try {
        // Same flow as fetchText, but sends requestBody as a POST.
        FirebasePerfOkHttpClient.execute(AllPointRewardsApplication.instance.okHttpClient.newCall(
            Request.Builder()
                .url(uri.toString())
                .post(requestBody)
                .build()
        ))
            .let {
                when(it.code()) {
                    HTTP_OK -> Either.right(it.body()!!.string())
                    else -> Either.left(HttpResponseException(it))
                }
            }
    } catch (e: IOException) {
        Either.left(e)
    }

fun postTextSingle(uri: Uri, requestBody: RequestBody): Single<String> =
    Single.create<String> { emitter ->
        try {
            AllPointRewardsApplication.instance.okHttpClient.newCall(Request.Builder().url(uri.toString()).post(requestBody).build())
                .let {
                    // Disposing the Single cancels the OkHttp call, so an in-flight request does
                    // not keep running after unsubscribe.
                    emitter.setCancellable(it::cancel)
                    // The call blocks on the io scheduler set below, and the result is delivered
                    // on the Android main thread.
                    FirebasePerfOkHttpClient.execute(it).let {
                        when(it.code()) {
                            HTTP_OK -> emitter.onSuccess(it.body()!!.string())
                            else -> emitter.onError(HttpResponseException(it))
                        }
                    }
                }
        } catch (e: IOException) {
            emitter.onError(e)
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun parseJsonObject(string: String): Either<JSONException, JSONObject> =
    try {
        // Malformed text returns Left with the JSONException instead of throwing.
        Either.right(JSONObject(string))
    } catch (e: JSONException) {
        Either.left(e)
    }

@Throws(JSONException::class)
fun JSONObject.getStringOrDefault(key: String, defaultTo: String? = null) =
    when(isNull(key)) {
        true -> defaultTo
        else -> getString(key)
    }

@Throws(JSONException::class)
fun JSONObject.getStringOrDefaultNonNull(key: String, default: String): String =
    when(isNull(key)) {
        true -> default
        else -> getString(key)
    }

fun JSONArray.getStringOrDefault(index: Int, defaultTo: String? = null) =
    when(isNull(index)) {
        true -> defaultTo
        else -> getString(index)
    }

fun parseUtcDate(dateString: String): Date? =
    try {
        // Expects "yyyy-MM-dd HH:mm:ss" followed by a literal Z, read as UTC with US digits. Any
        // failure is reported to Crashlytics and gives null.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(dateString)
    } catch(ex: Throwable) {
        ex.logToCrashlytics()
        null
    }

fun Context.getGeofenceBlockReason(): String? {
    // Returns the first reason that blocks geofencing, checked in this order: feature toggle,
    // location services, Google Play services, fine-location permission. Null means nothing blocks
    // it.
    return when {
        !isGeofenceEnabled -> "geofence feature toggle disabled"

        else -> {
            var locationService: Boolean
            try {
                val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // From API 28 one call covers location services; before that, either the GPS or
                // the network provider being on counts as enabled.
                locationService = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.isLocationEnabled
                } else {
                    manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                locationService = true // Fail open
            }

            if (!locationService) {
                "location services disabled"
            } else {
                // A NullPointerException from the availability check is treated as Play services
                // being unavailable.
                val googlePlayAvailable = try {
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
                } catch (e: NullPointerException) {
                    false
                }

                if (!googlePlayAvailable) {
                    "google play services unavailable"
                } else {
                    val permissions =
                        ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED

                    if (!permissions) {
                        "location permissions disabled"
                    } else {
                        null
                    }
                }
            }
        }
    }
}

fun Context.formatLocalizedDate(skeleton: String, date: Date): String {
    val locale = getLocale()
    // Lets the platform order and localize the skeleton's fields for the locale, for example
    // "MMMd" becomes "MMM d" in US English.
    val bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, skeleton)
    val updatedSkeleton = bestDateTimePattern.format(date, locale)

    return SimpleDateFormat(
        updatedSkeleton,
        getLocale()
    ).apply { timeZone = TimeZone.getDefault() }.format(date)
}

/**
 * Locale.US keeps month and day names in English whatever the device language; times use the
 * device's default time zone.
 */
fun formatDate(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.US).apply {
    timeZone = TimeZone.getDefault()
}
    .format(date)

/**
 * Resolved through the application context, so it follows the app configuration rather than an
 * activity's.
 */
fun getStringRes(@StringRes stringRes: Int): String = AllPointRewardsApplication.instance.getString(stringRes)

fun getFormattedString(@StringRes stringRes: Int, vararg formatArgs: Any?): String {
    return AllPointRewardsApplication.instance.getString(stringRes, *formatArgs)
}
