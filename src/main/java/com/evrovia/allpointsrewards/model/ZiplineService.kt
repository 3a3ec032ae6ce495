/*
 * Declares the endpoints of a basic-auth payment service, each posting a JSON body with a
 * caller-supplied Authorization header and emitting one typed response. Top-level helpers store
 * session and token pairs and store records in the application's persistent database. The save and
 * list helpers return Completable or Single, so the database work runs only when a caller
 * subscribes, while getZiplineStore blocks instead. The remaining helpers format currency, parse
 * the service's timestamp format and capitalize words for display.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import com.evrovia.allpointsrewards.model.database.ZiplineInstance
import com.evrovia.allpointsrewards.model.database.ZiplineStore
import com.evrovia.allpointsrewards.view.getLocale
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * Interface for calling the basic auth endpoints
 */
interface ZiplineService {

    /**
     * Every endpoint repeats the same JSON content-type header and takes the Authorization value
     * per call, so the caller must supply the full header string each time.
     */
    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/ActivateStorePump")
    fun activateStorePump(@Header ("Authorization") authHeader: String, @Body activateStorePump: ActivateStorePump)
            : Single<ActivateStorePumpResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/CancelCardTransaction")
    fun cancelCardTransaction(@Header ("Authorization") authHeader: String, @Body cancelCardTransaction: CancelCardTransaction)
            : Single<CancelCardTransactionResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/FindStores")
    fun findStores(@Header ("Authorization") authHeader: String, @Body findStores: FindStores)
            : Single<FindStoresResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetAuthToken")
    fun getAuthToken(@Header ("Authorization") authHeader: String, @Body authToken: AuthToken)
            : Single<AuthTokenResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetTransactionReceipts")
    fun getTransactionReceipts(@Header ("Authorization") authHeader: String, @Body transactionReceipts: TransactionReceipts)
            : Single<TransactionReceiptsResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetTransactionResultsEx")
    fun getTransactionResults(@Header ("Authorization") authHeader: String, @Body transactionResults: TransactionResults)
            : Single<TransactionResultsResponse>

}

/**
 * Looks up the Pos matching the store's posType, and the result may be null, as the nullable type
 * allows.
 */
val Store.posName: Pos? get() = Pos.byType(posType)

/**
 * Nothing is inserted until the Completable is subscribed, and the insert then runs on the
 * subscriber's scheduler.
 */
fun saveZiplineInstance(sessionId: String, token: String): Completable =
		Completable.fromAction {
			AllPointRewardsApplication.instance.persistentDatabase.ziplineInstanceDao()
					.insertZiplineInstance(ZiplineInstance(sessionId, token))
		}

/**
 * Drops null entries from the DAO result, so callers receive a list of non-null instances only.
 */
fun getZiplineInstances(): Single<List<ZiplineInstance>> =
		AllPointRewardsApplication.instance.persistentDatabase.ziplineInstanceDao().getAll().map { it.filterNotNull() }

/**
 * The conversion below runs immediately, before subscription, so a bad storeID throws from this
 * call itself rather than through the returned Completable.
 */
fun saveZiplineStores(stores: List<Store>): Completable {
	val zStores: MutableList<ZiplineStore> = mutableListOf()
	stores.mapTo(zStores) {
		// The empty name and address only satisfy the constructor, and apply overwrites them at
		// once.
		ZiplineStore(name = "", address = "").apply {
			// Integer.parseInt throws NumberFormatException for a non-numeric storeID.
			id = Integer.parseInt(it.storeID)
			name = it.storeName
			// For example, street "12 Main St", city "Dayton", state "OH" and zip "45402" give "12
			// Main St" on one line and "Dayton, OH 45402" on the next.
			address = "${it.street}\n${it.city}, ${it.state} ${it.zip}"
		}
	}
	return Completable.fromAction {
		AllPointRewardsApplication.instance.persistentDatabase.ziplineStoreDao()
				.insertZiplineStores(zStores)
	}
}

// Blocks until the store is read; returns null when the lookup fails.
fun getZiplineStore(id: Int): ZiplineStore? {
	// subscribeOn moves the read onto the io scheduler, but blockingGet still makes the caller
	// wait for it, and any error it raises is caught below.
	return try {
		AllPointRewardsApplication.instance.persistentDatabase.ziplineStoreDao()
				.getStore(id)
				.subscribeOn(Schedulers.io())
				.blockingGet()
	} catch (e: Throwable) {
		null
	}
}

fun formatMoney(amount: Double, currencyType: String): String {
	// Symbol placement and separators follow the application's locale, while the currency comes
	// from the ISO code. Currency.getInstance throws IllegalArgumentException on an unknown code,
	// which is not caught. With a US locale, formatMoney(3.5, "USD") gives "$3.50".
	val currencyFormatter = NumberFormat.getCurrencyInstance(AllPointRewardsApplication.instance.getLocale())
	currencyFormatter.currency = Currency.getInstance(currencyType)
	return currencyFormatter.format(amount)
}

fun parseZiplineDateTimeFormat(dateString: String): Date? {
	return try {
		// A new parser is built on each call, so no formatter instance is shared between threads.
		// No time zone is set, so the text is read in the device's default zone, and input that
		// does not fit the pattern is logged and returns null.
		val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
		parser.parse(dateString)
	} catch (e: Throwable) {
		logThrowable(e)
		null
	}
}

// Lower-cases every word and then capitalizes its first letter.
fun haskellCaseEachWord(text: String): String {
	// \w matches letters, digits and underscores, so "gAS station_2 a-b" becomes "Gas Station_2
	// A-B", because the hyphen splits words while the underscore does not.
	val matcher = Regex("\\w+")
	return matcher.replace(text) {
		it.groupValues.first().toLowerCase().capitalize()
	}
}
