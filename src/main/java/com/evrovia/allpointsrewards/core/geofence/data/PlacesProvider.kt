package com.evrovia.allpointsrewards.core.geofence.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

class PlacesProvider: ContentProvider() {

    private lateinit var dbHelper: com.evrovia.allpointsrewards.core.geofence.data.PlacesDbHelper

    override fun onCreate(): Boolean {
        // Only builds the helper. The database file is opened on the first readableDatabase or
        // writableDatabase access.
        dbHelper = com.evrovia.allpointsrewards.core.geofence.data.PlacesDbHelper(context!!)
        return false
    }

    /**
     * Any selection the caller gave is ignored for entry URIs. Only the id from the URI restricts
     * the rows.
     */
    private fun queryPlaceById(uri: Uri, projection: Array<String>?, sortOrder: String?): Cursor {
        val placeId = GeofenceContract.Places.getPlaceId(uri)
        if (placeId == 0L) { throw UnsupportedOperationException("Place ID must not be null or 0") }

        // The id is bound as a selection argument rather than joined into the SQL text.
        return placesQueryBuilder.query(dbHelper.readableDatabase,
                projection,
                "places.place_id = ? ",
                arrayOf(placeId.toString()),
                null,
                null,
                sortOrder)
    }

    /**
     * Deletes data at a given URI with optional arguments for more fine-grained selections
     *
     * @param uri           Address of the places to delete
     * @param selection     Optional restriction to apply to rows when deleting
     * @param selectionArgs Optional arguments for the placeholder ? in the selection statement
     * @return The number of rows deleted
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = dbHelper.writableDatabase
        // Only the collection URI supports delete. A single-entry URI such as places/5 throws.
        return when( uriMatcher.match(uri)) {
            COLLECTION -> {
                // The "1" where clause makes SQLite report how many rows were removed when
                // deleting every row.
                val count = db.delete("places", selection ?: "1", selectionArgs)
                // Observers are notified only when rows actually changed.
                if (0 != count) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                count
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * Returns the type of data for an entry specified by a given URI
     *
     * @param uri The uri to query
     * @return A MIME type for the content
     */
    override fun getType(uri: Uri): String? {
        return when(uriMatcher.match(uri)) {
            COLLECTION -> "vnd.android.cursor.dir/com.evrovia.giant/places"
            ENTRY -> "vnd.android.cursor.item/com.evrovia.giant/places"
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * Inserts a single row at the given URI
     *
     * @param uri  The table to insert into
     * @param values The data to insert as a row in the table
     * @return The URI of the newly created row
     */
    override fun insert(uri: Uri, values: ContentValues): Uri? {
        val db = dbHelper.writableDatabase
        when(uriMatcher.match(uri)) {
            COLLECTION -> {
                val rowId = db.insert("places", null, values)
                // SQLiteDatabase.insert returns -1 on failure, so any positive id means the row
                // was written. Because of the REPLACE conflict rule, an existing place_id is
                // replaced and gets a new _id.
                if (rowId > 0) {
                    val placeUri = GeofenceContract.Places.getPlaceUriForId(values.getAsLong("place_id") ?: rowId)
                    if (context != null) {
                        // The change is announced on the collection URI, not on the new row's URI.
                        context!!.contentResolver.notifyChange(uri, null)
                    }
                    return placeUri
                }
                throw SQLException("Failed to insert row into $uri")
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * Returns a result set containing data at a given URI
     *
     * @param uri           Address of the entry to query
     * @param projection    Optional projection specifying the columns to return
     * @param selection     Optional restriction to apply to rows when fetching
     * @param selectionArgs Optional arguments for the placeholder ? in the selection statement
     * @param sortOrder     Optional sort order for results
     * @return A Cursor containing the results of the query
     */
    override fun query(uri: Uri,
                       projection: Array<String>?,
                       selection: String?,
                       selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {
        val cursor: Cursor = when(uriMatcher.match(uri)) {
            COLLECTION -> {
                dbHelper.readableDatabase.query("places",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder)
            }
            ENTRY -> queryPlaceById(uri, projection, sortOrder)
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
        // Registers the cursor on the requested URI so that notifyChange on that URI can make its
        // users reload.
        context?.let {
            cursor.setNotificationUri(it.contentResolver, uri)
        }
        return cursor
    }

    /**
     * Updates data at a given URI with optional arguments for more fine-grained updates
     *
     * @param uri           Address of the entry to update
     * @param values        Values to update in the entry
     * @param selection     Optional restriction to apply to rows when updating
     * @param selectionArgs Optional arguments for the placeholder ? in the selection statement
     * @return The number of rows updated
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val db = dbHelper.writableDatabase
        return when(uriMatcher.match(uri)) {
            COLLECTION -> {
                // A null selection updates every row in the table.
                val count = db.update("places", values, selection, selectionArgs)
                if (0 != count) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                count
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * All rows go in one transaction, so either the whole batch is committed or none of it is. A
     * row whose insert returns -1 is skipped and not counted, and it does not stop the batch.
     */
    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        val db = dbHelper.writableDatabase
        return when (uriMatcher.match(uri)) {
            COLLECTION -> {
                db.beginTransaction()
                var entriesInserted = 0
                try {
                    for (value in values) {
                        val rowId = db.insert("places", null, value)
                        if (rowId != -1L) {
                            entriesInserted++
                        }
                    }
                    // Without this call, endTransaction rolls back every insert above.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Observers are notified even when no row was inserted.
                context?.contentResolver?.notifyChange(uri, null)
                entriesInserted
            }
            else -> super.bulkInsert(uri, values)
        }
    }

    override fun shutdown() {
        dbHelper.close()
        super.shutdown()
    }

    companion object {
        private const val COLLECTION = 100
        private const val ENTRY = 101

        private val placesQueryBuilder = SQLiteQueryBuilder().apply {
            tables = "places"
        }

        /**
         *  UriMatcher allowing easy matching of Content URIs to numeric codes
         */
        private val uriMatcher: UriMatcher = buildUriMatcher()

        private fun buildUriMatcher(): UriMatcher {
            return UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI("com.evrovia.giant", "places", COLLECTION)
                // "#" matches only a numeric segment, so places/abc falls through to NO_MATCH and
                // is rejected.
                addURI("com.evrovia.giant", "places/#", ENTRY)
            }
        }
    }
}
