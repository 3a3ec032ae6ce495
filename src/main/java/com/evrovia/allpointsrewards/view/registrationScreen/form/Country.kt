package com.evrovia.allpointsrewards.view.registrationScreen.form

import android.content.Context
import com.evrovia.giant.R
import java.util.regex.Pattern

/**
 * Countries supported for registration.
 *
 * @property englishName The name of the country in English
 * @property isoCode The ISO code for the country
 * @property postalCodePattern The regex pattern that describes postal codes in that country
 */
enum class Country(
    val englishName: String,
    val isoCode: String,
    private val stringResId: Int,
    val postalCodePattern: Lazy<Pattern>
) {
    /**
     * US, Guam and Puerto Rico share one form: five digits with an optional four-digit suffix,
     * e.g. "12345" or "12345-6789".
     */
    UNITED_STATES("United States", "US", R.string.united_states, CountryLookup.lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    /**
     * The lookahead rejects D, F, I, O, Q and U anywhere, and the first letter also excludes W and
     * Z. The space is optional, so "K1A 0B1" and "K1A0B1" both match.
     */
    CANADA("Canada", "CA", R.string.canada, CountryLookup.lazyPattern("^(?!.*[DFIOQU])[A-VXY][0-9][A-Z] ?[0-9][A-Z][0-9]$")),
    /**
     * The whole pattern is optional here and for Jamaica, Panama and Turks and Caicos, so an empty
     * postal code matches.
     */
    BAHAMAS("Bahamas", "BS", R.string.bahamas, CountryLookup.lazyPattern("^([A-Z]-[0-9]{4})?$")),
    BERMUDA("Bermuda", "BM", R.string.bermuda, CountryLookup.lazyPattern("^[A-Z]{2} ([A-Z]{2}|[0-9]{2})$")),
    GUAM("Guam", "GU", R.string.guam, CountryLookup.lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    JAMAICA("Jamaica", "JM", R.string.jamaica, CountryLookup.lazyPattern("^([A-Z] [A-Z]{2} [0-9]{2})?$")),
    MEXICO("Mexico", "MX", R.string.mexico, CountryLookup.lazyPattern("^[0-9]{5}$")),
    PANAMA("Panama", "PA", R.string.panama, CountryLookup.lazyPattern("^([0-9]{4})?$")),
    PUERTO_RICO("Puerto Rico", "PR", R.string.puerto_rico, CountryLookup.lazyPattern("^[0-9]{5}(?:-[0-9]{4})?$")),
    TURKS_AND_CAICOS_ISLANDS("Turks and Caicos Islands", "TC", R.string.turks_and_caicos_islands, CountryLookup.lazyPattern("^(TKCA 1ZZ)?$"));

    /**
     * Returns the localized name of the country from the string resources.
     *
     * @param context Any context to allow access to strings.xml
     */
    fun getLocalizedName(context: Context): String = context.getString(stringResId)
}
