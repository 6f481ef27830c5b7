/*
 * Reads, writes and watches settings stored as strings by key through the app database's
 * preference DAO. observeBoolean is a boolean view over those same stored strings.
 */
package com.sydelio.core.preference

import com.sydelio.data.database.persistent.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings kept as strings by key in the app database's `preference` table.
 */
class Preferences(database: AppDatabase) {
    private val dao = database.preferenceDao

    suspend fun getString(key: String): String? = dao.getValue(key)

    suspend fun putString(key: String, value: String) = dao.putValue(key, value)

    fun observeString(key: String): Flow<String?> = dao.observeValue(key)

    /** Null while the key is unset; "true" in any case is true, anything else false. */
    fun observeBoolean(key: String): Flow<Boolean?> = observeString(key).map { it?.toBoolean() }
}
