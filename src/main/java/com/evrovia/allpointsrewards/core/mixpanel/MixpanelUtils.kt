/*
 * Helpers around analytics sync: two Boolean flags kept in the default shared preferences, a check
 * that a logged-in user's people data still needs syncing, and a one-time background job for
 * MixpanelWorker. The file also turns a gender code into a label and a UTC birthday string into an
 * age.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.YEAR
import java.util.Locale
import java.util.TimeZone

/**
 * commit() blocks until the write finishes and returns whether it succeeded, which is the Boolean
 * passed back; the annotation silences the lint check that prefers apply().
 */
@SuppressLint("ApplySharedPref")
private fun saveGeocodingZipcodeSynced(isSynced: Boolean): Boolean {
  val settings = AllPointRewardsApplication.instance.defaultSharedPreferences
  return settings.edit().putBoolean("GeocodingZipcodeSynced", isSynced)
      .commit()
}

internal fun setGeocodingZipcodeSynced(isSynced: Boolean) : Boolean {
  return saveGeocodingZipcodeSynced(isSynced)
}

internal fun isGeocodingZipcodeSynced(): Boolean {
  val settings = AllPointRewardsApplication.instance.defaultSharedPreferences
  // A missing key reads as false, so a fresh install counts as not yet synced.
  return settings.getBoolean("GeocodingZipcodeSynced", false)
}

internal fun isPeopleDataSynced(): Boolean {
  val settings = AllPointRewardsApplication.instance.defaultSharedPreferences
  return settings.getBoolean("peopleDataSynced_4", false)
}

private fun shouldSyncPeopleData(): Boolean {
  return SessionPreferences.isLoggedIn() && !isPeopleDataSynced()
}

/**
 * True when a user is logged in and the people data has not been synced yet.
 */
internal fun needsPeopleDataSync(): Boolean {
  return shouldSyncPeopleData()
}

internal fun enqueueMixpanelSync() : Operation {
  // The worker receives a single input entry, "sync", holding this action string.
  val data = workDataOf("sync" to "com.evrovia.giant.core.action.MIXPANEL_SEND_SILENT")
  val syncRequest = OneTimeWorkRequestBuilder<MixpanelWorker>()
    .setInputData(data)
    .addTag("Mixpanel")
    .build()
  // Each call enqueues a separate request with nothing to remove duplicates; the "Mixpanel" tag
  // lets those requests be found or cancelled as a group.
  return WorkManager.getInstance().enqueue(syncRequest)
}

private fun normalizeGender(gender: String) : String {
  // Upper-casing lets "m" and "f" match; any other input, including an empty string, maps to
  // "Rather Not Say".
  return when (gender.uppercase(Locale.getDefault())) {
    "M" -> "Male"
    "F" -> "Female"
    else -> "Rather Not Say"
  }
}

internal fun ageFromBirthday(birthday: String) : Int? {
  return calculateAge(birthday)
}

private fun calculateAge(birthdate: String): Int? {
  try {
    val birthdateCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")

    // Input that does not fit the pattern throws here, and the catch below turns that into null.
    val birthdateValue = dateFormat.parse(birthdate)
    birthdateCalendar.time = birthdateValue

    val todayCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // A year is taken off when today's day of year comes before the birth day of year: 30 years
    // apart, with day 100 against day 200, gives 30 - 1 = 29.
    val age: Int = todayCalendar.get(YEAR) - birthdateCalendar.get(YEAR) - if (todayCalendar.get(

            DAY_OF_YEAR) < birthdateCalendar.get(DAY_OF_YEAR)) 1 else 0
    // Ages below 16 or above 100 give null, the same result as a parse failure.
    if (16 > age || 100 < age) return null

    return age
  } catch (t: Exception) {
    logThrowable(t)
  }
  return null
}

internal fun String.toGenderLabel() : String {
  return normalizeGender(this)
}
