/*
 * Runs the places search by obtaining a location and posting a JSON PlacesRequest built from that
 * location and the hosting activity's intent extras. The reply is parsed into a PlacesResponse.
 * Server-reported errors do not fail the stream; they come back as a DialogException paired with
 * the response. Network or parsing failures still surface as stream errors.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.activity
import com.evrovia.allpointsrewards.core.lifecycle.askLocationMaybe
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.rx.option.getOrNull as toNullable
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.RequestBody

object PlacesSearch {

    /**
     * An empty Maybe from askLocationMaybe ends the chain with no search, while an empty location
     * option still searches, with null coordinates.
     */
    fun askLocationThenSearch(activityProvider: HasLocationMixin):
            Maybe<Pair<PlacesResponse, DialogException?>> =
            activityProvider.askLocationMaybe().flatMap { locationOption ->
                searchPlaces(activityProvider.activity, locationOption.toNullable()).toMaybe()
            }

    fun searchPlaces(activity: Activity, location: Location?):
            Single<Pair<PlacesResponse, DialogException?>> {
        val uri = Uri.parse(AppConfig.PlacesEndpoints.searchPlacesUrl)
        val mediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")
        // With no location, both coordinates are null and go into PlacesRequest as null.
        val latitude: String? = location?.latitude?.toString()
        val longitude: String? = location?.longitude?.toString()
        // The search filters come from extras of the activity's current intent, and any of them
        // may be null.
        val searchKeyWord: String? = activity.intent.stringExtra("SearchKeyWord")
        val referenceId: String? = activity.intent.stringExtra("refreceId")
        val categoryId: String? = activity.intent.stringExtra("categoryId")
        val subCategoryName: String? = activity.intent.stringExtra("subCategory")
        val requestBody: RequestBody = RequestBody.create(mediaType, toJson(PlacesRequest(
                CategoryId = categoryId, SearchKeyWord = searchKeyWord,
                SubCategory = subCategoryName,
                GooglePlaceReferenceId = referenceId,
                latitude = latitude, longitude = longitude
        )))
        // ErrorMessage wins over ErrorCode. With ErrorMessage empty and ErrorCode "E7", the
        // exception text is the error_code string formatted with "E7", and with both empty the
        // second element is null.
        return postSearchRequest(uri, requestBody).map { response: PlacesResponse ->
            val errorMessage: String? = response.ErrorMessage
            val errorDialog: String? = response.ErrorCode
            val errorException: DialogException? = when {
                !errorMessage.isNullOrEmpty() -> DialogException(errorMessage)
                !errorDialog.isNullOrEmpty() -> DialogException(
                        activity.getString(R.string.error_code, errorDialog)
                )
                else -> null
            }
            Pair(response, errorException)
        }
    }

    /**
     * A Gson parse failure thrown inside map becomes an error of the returned Single, which
     * reaches the subscriber's error callback.
     */
    private fun postSearchRequest(uri: Uri, requestBody: RequestBody): Single<PlacesResponse> =
            postTextSingle(uri, requestBody).map { json: String ->
                gsonInstance.fromJson(json, PlacesResponse::class.java)
            }
}
