/*
 * Calls CheckInService for the store-radius check and for the check-in itself, then shows the
 * check-in result as a dialog. Both requests build a body of string coordinates, go through
 * applyConnectivityRetry, and then pass the response to a validator that turns a failing reply
 * into an error Single. showCheckInResult reads redirectionScreen to choose the dialog buttons and
 * which activity the positive button opens. It calls onClose on dismiss, except for code 3, and
 * also when the response cannot be handled.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import io.reactivex.Single

import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.model.CheckInPlaceBody
import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.IsDeviceWithinStoreRadiusBody
import com.evrovia.allpointsrewards.model.IsDeviceWithinStoreRadiusResponse
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.NewRewardActivity
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity
import com.evrovia.giant.R

fun HasConnectivity.checkWithinStoreRadius(
  checkInService: CheckInService,
  placeId: String,
  placeLatLng: LatLng,
  location: Location
): Single<Pair<Location, IsDeviceWithinStoreRadiusResponse>> {
  // The validator is composed after the retry, so a reply saying the device is outside the radius
  // fails the Single without being retried. The location is paired with the response so the caller
  // keeps the fix that was checked.
  return checkInService
      .isDeviceWithinStoreRadius(buildRadiusBody(placeId, placeLatLng, location))
      .compose(applyConnectivityRetry())
      .flatMap(WithinRadiusValidator.instance)
      .map { response -> Pair(location, response) }
}

fun HasConnectivity.checkInAtPlace(
  checkInService: CheckInService,
  placeId: String,
  location: Location
): Single<CheckInPlaceResponse> {
  return checkInService
      .checkInPlace(
          currentAuthHeader(),
          buildCheckInBody(placeId, location)
      )
      .compose(applyConnectivityRetry())
      .flatMap(CheckInValidator.instance)
}

private fun buildCheckInBody(
  placeId: String,
  accuratePlaceLocation: Location
): CheckInPlaceBody {
  // Coordinates and accuracy are sent as their Kotlin toString forms; for example, latitude 40.5
  // becomes "40.5" and accuracy 12f becomes "12.0".
  return CheckInPlaceBody(
      placeId,
      accuratePlaceLocation.latitude.toString(),
      accuratePlaceLocation.longitude.toString(),
      accuratePlaceLocation.accuracy.toString()
  )
}

private fun buildRadiusBody(
  placeId: String,
  latLng: LatLng,
  myLocation: Location
): IsDeviceWithinStoreRadiusBody {
  // The fixed target type "PLACE" comes first, then the device position and accuracy, then the
  // place's coordinates.
  return IsDeviceWithinStoreRadiusBody(
      "PLACE",
      placeId,
      myLocation.latitude.toString(),
      myLocation.longitude.toString(),
      myLocation.accuracy.toString(),
      latLng.latitude.toString(),
      latLng.longitude.toString()
  )
}

fun Activity.showCheckInResult(
  data: CheckInPlaceResponse,
  onClose: () -> Unit
) {
  // Without a redirection code no dialog is shown. Instead, the handler from buildErrorHandler,
  // whose callback is onClose, is given a NullPointerException.
  if (data.redirectionScreen == null) {
    val error = Option.some(NullPointerException())
    val errorHandler = buildErrorHandler { onClose() }
    error.getOrNull()?.let(errorHandler) ?: Option.none()
    return
  }
  // Both branches log the same select_content event, tagged with the check-in key.
  when (data.redirectionScreen) {
    3 -> {
      val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
      val bundle = Bundle()
      bundle.putString("content_type", NavigationKeys.checkInKey)
      analytics.logEvent("select_content", bundle)
    }
    else -> {
      val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
      val bundle = Bundle()
      bundle.putString("content_type", NavigationKeys.checkInKey)
      analytics.logEvent("select_content", bundle)
    }
  }
  // The dialog is not cancelable, so the user must press a button to leave it. Title and message
  // are set only when the response has them.
  val builder = AlertDialog.Builder(this)
      .setCancelable(false)
  data
      .messageHeader
      ?.let { builder.setTitle(it) }
  data
      .checkInMessage
      ?.let { builder.setMessage(it) }
  when (data.redirectionScreen) {
    // Code 3 shows only an OK button with no action and sets no dismiss listener, so onClose is
    // not called on this path.
    3 -> builder
        .setPositiveButton(getString(R.string.ok), null)
    else -> builder
        .setPositiveButton(data.rightButtonText, DialogInterface.OnClickListener { _, _ ->
          val intent = when (data.redirectionScreen) {
            0 -> Intent(this, NewRewardActivity::class.java)
            // Falls back to retailerValue when rewardInfo or its programRetailerId is null.
            1 -> Intent(this, RewardListActivity::class.java)
                .putExtra(
                    "RetailerId",
                    data.rewardInfo
                        ?.programRetailerId
                        ?.also { unitIf(it.isNotBlank()) }
                        ?: retailerValue
                )
            2 -> Intent(this, MyRewardsDetailsScreen::class.java)
                .putExtra("RewardEarnedId", data.rewardInfo?.earnedRewardId)
                .putExtra("rewardId", data.rewardInfo?.rewardId)
                .putExtra("InfoID", data.infoId)
                .putExtra("AppRetailerId", data.rewardInfo?.programRetailerId)
            else -> null
          }
          if (intent != null) {
            startActivity(intent)
          } else {
            // An unknown code sends a plain Exception to a handler bound to onClose instead of
            // opening a screen.
            val error = Option.some(Exception())
            val errorHandler = buildErrorHandler { onClose() }
            error.getOrNull()?.let(errorHandler) ?: Option.none<Throwable>()
          }
        })
        .setNegativeButton(data.leftButtonText, null)
        .setOnDismissListener { onClose() }
  }
  builder.show()
}
