/*
 * Keeps string settings by key in the `preference` table, one value per key. getValue and the
 * observing flow share readValue, so both read the row the same way.
 */
package com.sydelio.data.database.persistent.dao

import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import com.sydelio.data.database.cache.dao.NoTypeConverters
import kotlinx.coroutines.flow.Flow

public interface PreferenceDao {
  public suspend fun getValue(key: String): String?

  public suspend fun putValue(key: String, value: String)

  public fun observeValue(key: String): Flow<String?>
}

public class PreferenceDaoImpl(
  private val __db: RoomDatabase,
) : PreferenceDao {
  public override suspend fun getValue(key: String): String? =
    performSuspending(__db, true, false) { _connection -> readValue(_connection, key) }

  public override suspend fun putValue(key: String, value: String) {
    // REPLACE drops the old row with the same key, so a second put for a key overwrites it rather
    // than failing.
    val _sql = "INSERT OR REPLACE INTO `preference` (`key`,`value`) VALUES (?,?)"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        _stmt.bindText(2, value)
        _stmt.step()
      }
    }
  }

  /**
   * Re-runs readValue whenever the `preference` table is written, not only for this key, so it can
   * emit the same value again; it emits null while the key is absent.
   */
  public override fun observeValue(key: String): Flow<String?> =
    createFlow(__db, false, arrayOf("preference")) { _connection -> readValue(_connection, key) }

  private fun readValue(_connection: SQLiteConnection, key: String): String? {
    val _sql = "SELECT `value` FROM `preference` WHERE `key` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, key)
      if (_stmt.step()) _stmt.getText(0) else null
    }
  }

  public companion object : NoTypeConverters()
}
