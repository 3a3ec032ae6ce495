/*
 * Names the kinds of model responses. Gson reads and writes each constant as the digit string in
 * its SerializedName, not as its constant name.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

enum class ModelResponse {
    /**
     * The codes run from 0 to 9 in declaration order. Each one must stay unique so that Gson maps
     * every string to a single constant.
     */
    @SerializedName("0")
    FavoriteDealsFragment,
    @SerializedName("1")
    DealsCategoryFragment,
    @SerializedName("2")
    FeaturedDealsFragment,
    @SerializedName("3")
    FavoriteProductByCategory,
    @SerializedName("4")
    FavoriteProductByPlaceId,
    @SerializedName("5")
    FeaturedPlacesCategory,
    @SerializedName("6")
    FavoritePlaces,
    @SerializedName("7")
    PlacesByRewardID,
    @SerializedName("8")
    PlacesByDealID,
    @SerializedName("9")
    ShareItResponse
}
