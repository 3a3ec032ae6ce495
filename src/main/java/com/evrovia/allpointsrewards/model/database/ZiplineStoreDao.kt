/*
 * Saves ZiplineStore records in batches and fetches one by integer id, possibly null.
 */
package com.evrovia.allpointsrewards.model.database

import io.reactivex.Single

interface ZiplineStoreDao {
	fun insertZiplineStores(ziplineStores: List<ZiplineStore?>)

	fun getStore(id: Int): Single<ZiplineStore?>
}
