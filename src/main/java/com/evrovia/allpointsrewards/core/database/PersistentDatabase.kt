/*
 * Room database stored in the file ONI-Persistent.db that exposes ZiplineInstanceDao and
 * ZiplineStoreDao. getInstance builds it from the application context, and each call builds a
 * separate database object, so callers should keep one instance.
 */
package com.evrovia.allpointsrewards.core.database

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import com.evrovia.allpointsrewards.model.database.ZiplineInstanceDao
import com.evrovia.allpointsrewards.model.database.ZiplineStoreDao

abstract class PersistentDatabase : RoomDatabase() {
    companion object Factory {
        fun getInstance(context: Context): PersistentDatabase {
            return Room
                .databaseBuilder(
                    context.applicationContext,
                    PersistentDatabase::class.java,
                    "ONI-Persistent.db"
                )
                .build()
        }
    }

    abstract fun ziplineInstanceDao(): ZiplineInstanceDao

    abstract fun ziplineStoreDao(): ZiplineStoreDao
}
