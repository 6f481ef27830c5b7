/*
 * Declares the device database and its two DAOs: preferenceDao for key-value settings and
 * changeDao for the queue of changes still to be sent.
 */
package com.sydelio.data.database.persistent

import androidx.room3.RoomDatabase
import com.sydelio.data.database.persistent.dao.ChangeDao
import com.sydelio.data.database.persistent.dao.PreferenceDao

/**
 * The device's own data, kept apart from the cache: preferences and the queue of local changes
 * waiting for the server.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract val preferenceDao: PreferenceDao
    abstract val changeDao: ChangeDao
}
