/*
 * Opens the SQLite database that holds the places table and creates that table. On any version
 * change it drops and recreates the table, so every stored row is discarded.
 */
package com.evrovia.allpointsrewards.core.geofence.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class PlacesDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY,place_id INTEGER UNIQUE NOT NULL, place_name TEXT NOT NULL, place_radius INTEGER NOT NULL, coord_lat REAL NOT NULL, coord_long REAL NOT NULL, at_location REAL NOT NULL, UNIQUE (place_id) ON CONFLICT REPLACE );")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.apply {
            // The drop must come first because onCreate runs a plain CREATE TABLE, which fails if
            // the table still exists.
            execSQL("DROP TABLE IF EXISTS places")
            onCreate(this)
        }
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "places.db"
    }
}
