/*
 * Room database in the file ONI-Volatile.db that exposes PreviousLocationItemDao and
 * CardDataStore. It is built with databaseBuilder, so it is stored on disk like
 * PersistentDatabase, and each getInstance call builds a separate database object from the
 * application context.
 */
package com.evrovia.allpointsrewards.core.database

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import com.evrovia.allpointsrewards.model.database.PreviousLocationItemDao
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataStore

abstract class VolatileDatabase : RoomDatabase() {
    companion object Factory {
        fun getInstance(context: Context): VolatileDatabase {
            return Room
                .databaseBuilder(
                    context.applicationContext,
                    VolatileDatabase::class.java,
                    "ONI-Volatile.db"
                )
                .build()
        }
    }

    abstract fun previousLocationItemDao(): PreviousLocationItemDao

    abstract fun mobileIdDao(): CardDataStore
}
