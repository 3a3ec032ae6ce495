/*
 * Opens the follow-up screen for a tapped place category, chosen by the category's information
 * text against three known values. The deals and rewards screens get the place id, the place name
 * as header and the location extra forwarded from the detail screen's own intent. Feedback is
 * started through getRegisterIntent with a numeric place id.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.PlaceDetailCategories
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.feedback.FeedbackType
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent

class CategoryClickAction(
        val categories: PlaceDetailCategories,
        val screen: PlacesDetailScreen,
        val response: PlaceDetailsResponse
) : () -> Unit {
    override fun invoke() {
        // Both sides are upper-cased, so "getdealsbyplaceid" still opens the deals screen; a null
        // or unmatched value falls to else and nothing starts.
        when (categories.information?.toUpperCase()) {
            "GetDealsByPlaceID".toUpperCase() -> screen.startActivity(Intent(screen, PlacesDealScreen::class.java)
                    .putExtra("placeId", response.placeId)
                    .putExtra("headerValue", response.placeName)
                    .putExtra("location", screen.intent.getParcelableExtra<Parcelable>("location")))
            "GetRewardListByPlaceId".toUpperCase() -> screen.startActivity(Intent(screen, MyRewardsScreen::class.java)
                    .putExtra("placeId", response.placeId)
                    .putExtra("headerValue", response.placeName)
                    .putExtra("location", screen.intent.getParcelableExtra<Parcelable>("location")))
            "SubmitFeedback".toUpperCase() -> screen.startActivity(screen.getRegisterIntent(FeedbackType.Place.createIntent(screen, response.placeId?.toIntOrNull(), response.placeName)))
            else -> null
        }
    }
}
