/*
 * Stores and reads the queue of local changes. Each Change is kept as JSON in the `change` table,
 * keyed by the time it was queued and tagged with its account and entity key. addChange stamps and
 * inserts a new row, getChanges returns one entity's rows in queue order, and removeChange deletes
 * a row by that same timestamp.
 */
package com.sydelio.data.database.persistent.dao

import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.sydelio.core.model.Change
import com.sydelio.core.model.Timestamp
import com.sydelio.data.database.cache.dao.NoTypeConverters
import com.sydelio.data.database.persistent.model.ChangeEntity
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json

public interface ChangeDao {
  /**
   * Queues [change] for [accountId] under a new timestamp, after every change queued before.
   */
  public suspend fun addChange(accountId: Uuid, change: Change) {
    // The stamp is both the row's key and its sort order, so a later addChange sorts after earlier
    // ones in getChanges.
    insertChange(ChangeEntity(Timestamp.now(), accountId, change.entityKey, change))
  }

  public suspend fun insertChange(entity: ChangeEntity)

  public suspend fun removeChange(timestamp: Timestamp)

  /**
   * The queued changes of one entity, oldest first.
   */
  public suspend fun getChanges(entityKey: String): List<ChangeEntity>
}

public class ChangeDaoImpl(
  private val __db: RoomDatabase,
) : ChangeDao {
  public override suspend fun insertChange(entity: ChangeEntity) {
    val _sql = "INSERT INTO `change` (`timestamp`,`account_id`,`entity_key`,`change`) VALUES (?,?,?,?)"
    // Write flags: not read-only, run in a transaction.
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, entity.timestamp.value)
        _stmt.bindText(2, entity.accountId.toString())
        _stmt.bindText(3, entity.entityKey)
        // Encoded with the default Json settings, and readChange decodes with the same ones, so
        // both sides must change together.
        _stmt.bindText(4, Json.encodeToString(Change.serializer(), entity.change))
        _stmt.step()
      }
    }
  }

  public override suspend fun removeChange(timestamp: Timestamp) {
    val _sql = "DELETE FROM `change` WHERE `timestamp` = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, timestamp.value)
        _stmt.step()
      }
    }
  }

  public override suspend fun getChanges(entityKey: String): List<ChangeEntity> {
    // SELECT * returns columns in table order (timestamp, account_id, entity_key, change), and
    // readChange relies on that order.
    val _sql = "SELECT * FROM `change` WHERE `entity_key` = ? ORDER BY `timestamp`"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, entityKey)
        val _result = mutableListOf<ChangeEntity>()
        while (_stmt.step()) {
          _result.add(readChange(_stmt))
        }
        _result
      }
    }
  }

  /**
   * A stored id that is not a UUID, or JSON that no longer fits Change, makes Uuid.parse or
   * decodeFromString throw and fails the whole getChanges call.
   */
  private fun readChange(_stmt: SQLiteStatement): ChangeEntity = ChangeEntity(
    timestamp = Timestamp(_stmt.getLong(0)),
    accountId = Uuid.parse(_stmt.getText(1)),
    entityKey = _stmt.getText(2),
    change = Json.decodeFromString(Change.serializer(), _stmt.getText(3)),
  )

  public companion object : NoTypeConverters()
}
