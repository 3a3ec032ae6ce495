/*
 * Saves ZiplineInstance records and reads all back; the list and its elements may be null.
 */
package com.evrovia.allpointsrewards.model.database

import io.reactivex.Single

interface ZiplineInstanceDao {
	fun insertZiplineInstance(ziplineInstance: ZiplineInstance)

	fun getAll(): Single<List<ZiplineInstance?>?>
}
