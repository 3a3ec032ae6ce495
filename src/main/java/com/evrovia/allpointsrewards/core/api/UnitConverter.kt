package com.evrovia.allpointsrewards.core.api

/** Unit conversions between miles and meters. */
object UnitConverter {

        /**
         * Exact international mile; for example, 2 miles gives 3218.688 meters.
         */
        private const val METERS_PER_MILE = 1609.344

        /** Converts miles to meters (1 mile = 1609.344 m). */
        fun milesToMeters(miles: Double): Double =
                miles * METERS_PER_MILE

        /** Converts meters to miles. */
        fun metersToMiles(meters: Double): Double =
                meters * 0.000621371192
}
