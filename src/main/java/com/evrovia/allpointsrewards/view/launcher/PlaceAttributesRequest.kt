/*
 * Builds the favorite toggle call for one place: invoking it with a login id posts the place ids
 * and the favorite flag as JSON to the SetMemberPlaceAttributes endpoint under the configured base
 * URL. The flag is sent as the string "true" or "false".
 */
package com.evrovia.allpointsrewards.view.launcher

import android.net.Uri
import com.evrovia.allpointsrewards.core.api.AppConfig as ServerConfig
import com.evrovia.allpointsrewards.core.session.LoginId
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody

class PlaceAttributesRequest(
        private val placeId: String,
        private val googlePlaceId: String,
        private val googlePlaceReferenceId: String,
        private val isFavorite: Boolean
) : (LoginId) -> Observable<String> {

    override fun invoke(loginId: LoginId): Observable<String> = Uri.parse(ServerConfig.baseUrl + "ComponentsService.svc/SetMemberPlaceAttributes").let { uri ->
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                toJson(PlacesRequest(IsFavorite = isFavorite.toString(), PlaceId = placeId, GooglePlaceId = googlePlaceId, GooglePlaceReferenceId = googlePlaceReferenceId)))
                .let {
                    // A parsed success becomes a never-ending observable, so the result emits only
                    // on failure, carrying the error text.
                    postTextSingle(uri, it).map(AttributesResponseParser).toObservable().flatMap(AttributesResponseMapper).onErrorResumeNext(AttributesErrorMapper)
                }
    }
}
