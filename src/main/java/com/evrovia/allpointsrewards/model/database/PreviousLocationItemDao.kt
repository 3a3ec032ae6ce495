/*
 * Contract for saving previous location items and reading back a limited number of them.
 */
package com.evrovia.allpointsrewards.model.database

import io.reactivex.Single

interface PreviousLocationItemDao {
	fun insertLocationItem(item: PreviousLocationItem)

	fun getLatestItems(count: Int): Single<List<PreviousLocationItem>>
}
