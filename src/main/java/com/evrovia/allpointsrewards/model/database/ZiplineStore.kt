package com.evrovia.allpointsrewards.model.database

/**
 * A row of zipline_stores: id is the key, name and address may be null.
 */
class ZiplineStore(var id: Int = 0, var name: String?, var address: String?)
