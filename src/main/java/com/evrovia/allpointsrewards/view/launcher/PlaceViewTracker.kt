/*
 * Reports a place view to Mixpanel and to Firebase Analytics as a view_item event, once per
 * distinct place response seen by this tracker instance. Distinctness comes from the response's
 * equals and hashCode as map keys, so re-rendering an equal response after a refresh sends
 * nothing.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.os.Bundle
import com.evrovia.allpointsrewards.constants.NavigationKeys.settingsKey as SettingsKey
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse

class PlaceViewTracker() : (PlaceDetailsResponse) -> Unit {

    // Each place is tracked only once
    private val seenPlaces = mutableMapOf<PlaceDetailsResponse, Unit>()

    override fun invoke(place: PlaceDetailsResponse) {
        if (place !in seenPlaces) {

            MixpanelEvent.PlaceViewed.send(mapOf(EventProperties.placeId to place.placeId, EventProperties.placeName to place.placeName, EventProperties.placeAddress to place.address1,
                    EventProperties.placeCity to place.city, EventProperties.placeState to place.state, EventProperties.placePhoneNumber to place.phone,
                    EventProperties.isAFavorite to place.isFavorite))

            // Place View
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item", Bundle().apply {
                putString("item_id", place.placeId)
                putString("item_name", place.placeName)
                // String templates print null fields as "null": address1 "1 Main St", city null,
                // state "PA" gives "1 Main St, null, PA".
                putString("location", "${place.address1}, ${place.city}, ${place.state}")
                putString("content_type", SettingsKey)
            })

            // Recorded only after both sends, so a place whose sending throws is tried again next
            // time.
            seenPlaces += place to Unit
        }
    }
}
