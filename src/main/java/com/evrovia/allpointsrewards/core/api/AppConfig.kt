package com.evrovia.allpointsrewards.core.api

/** Base URL and app branding. */
object AppConfig {
        /** Base URL of the backend. */
        var baseUrl: String = "https://ws.qa-2.service.example/"

        var secondaryValue: String? = null

        /** App name. */
        var appName: String = "Example Perks"

        object PlacesEndpoints {
                /**
                 * Computed once when PlacesEndpoints is first accessed; later changes to baseUrl
                 * do not update it.
                 */
                val searchPlacesUrl = AppConfig.baseUrl + "PlacesService.svc/SearchPlaces"
        }
}
