/*
 * Keeps picture rows in the cache, keyed by id but found by entity, label, entity path and local
 * file. Rows are inserted whole, listed per entity oldest first, and re-pointed or removed by
 * matching the local file they hold. queryPictures is also used by TicketDaoImpl, which passes a
 * null path to get every path.
 */
package com.sydelio.data.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.sydelio.data.database.cache.model.PictureEntity
import kotlin.uuid.Uuid

public interface PictureDao {
  public suspend fun getPictures(entityId: Uuid, entityPath: String): List<PictureEntity>

  public suspend fun insertPicture(entity: PictureEntity)

  /** Deletes the picture of that entity and label whose local file is [localFile]. */
  public suspend fun deletePicture(entityId: Uuid, label: String, entityPath: String, localFile: String)

  /** Points the picture of that entity and label at [filePath] instead of [localFile]. */
  public suspend fun updatePicture(entityId: Uuid, label: String, entityPath: String, localFile: String, filePath: String?)
}

public class PictureDaoImpl(
  private val __db: RoomDatabase,
) : PictureDao {
  private val __insertAdapterOfPictureEntity: EntityInsertAdapter<PictureEntity> =
      object : EntityInsertAdapter<PictureEntity>() {
    // OR REPLACE lets an insert with an existing id overwrite that row.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `picture` (`id`,`entity_id`,`label`,`entity_path`,`time`,`local_file`,`version`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PictureEntity) {
      statement.bindText(1, entity.id.toString())
      statement.bindText(2, entity.entityId.toString())
      statement.bindText(3, entity.label)
      statement.bindText(4, entity.entityPath)
      // time is stored as epoch milliseconds and read back by getInstant, so precision below a
      // millisecond is lost.
      statement.bindLong(5, entity.time.toEpochMilliseconds())
      statement.bindNullableText(6, entity.localFile)
      statement.bindNullableText(7, entity.version)
    }
  }

  /**
   * Passes a real path, so only pictures under that exact entity path come back.
   */
  public override suspend fun getPictures(entityId: Uuid, entityPath: String): List<PictureEntity> =
      performSuspending(__db, true, false) { _connection ->
        queryPictures(_connection, entityId, entityPath)
      }

  public override suspend fun insertPicture(entity: PictureEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfPictureEntity.insert(_connection, entity)
    }
  }

  public override suspend fun deletePicture(entityId: Uuid, label: String, entityPath: String, localFile: String) {
    // A row whose local_file is NULL never matches = ?, so pictures without a local file are never
    // deleted here; if several rows match, all of them go.
    val _sql = "DELETE FROM `picture` WHERE `entity_id` = ? AND `label` = ? AND `entity_path` = ? AND `local_file` = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, entityId.toString())
        _stmt.bindText(2, label)
        _stmt.bindText(3, entityPath)
        _stmt.bindText(4, localFile)
        _stmt.step()
      }
    }
  }

  public override suspend fun updatePicture(entityId: Uuid, label: String, entityPath: String, localFile: String, filePath: String?) {
    // Matching on the old local_file leaves alone any row that was already re-pointed. A null
    // filePath clears the column, so the row no longer names a local file.
    val _sql = "UPDATE `picture` SET `local_file` = ? WHERE `entity_id` = ? AND `label` = ? AND `entity_path` = ? AND `local_file` = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindNullableText(1, filePath)
        _stmt.bindText(2, entityId.toString())
        _stmt.bindText(3, label)
        _stmt.bindText(4, entityPath)
        _stmt.bindText(5, localFile)
        _stmt.step()
      }
    }
  }

  public companion object : NoTypeConverters()
}

/** The pictures of an entity, oldest first; any entity path when [entityPath] is null. */
internal fun queryPictures(_connection: SQLiteConnection, entityId: Uuid, entityPath: String?): List<PictureEntity> {
  // Binding the path twice lets one statement serve both cases. A null path makes the first test
  // true for every row; a path p keeps only rows whose entity_path is p.
  val _sql = "SELECT `id`,`entity_id`,`label`,`entity_path`,`time`,`local_file`,`version` FROM `picture` WHERE `entity_id` = ? AND (? IS NULL OR `entity_path` = ?) ORDER BY `time`"
  return _connection.prepare(_sql).use { _stmt ->
    _stmt.bindText(1, entityId.toString())
    _stmt.bindNullableText(2, entityPath)
    _stmt.bindNullableText(3, entityPath)
    val _result = mutableListOf<PictureEntity>()
    // Each step yields one row, and the loop ends when step returns false, so no match gives an
    // empty list.
    while (_stmt.step()) {
      _result.add(PictureEntity(
        id = _stmt.getUuid(0),
        entityId = _stmt.getUuid(1),
        label = _stmt.getText(2),
        entityPath = _stmt.getText(3),
        time = _stmt.getInstant(4),
        localFile = _stmt.getNullableText(5),
        version = _stmt.getNullableText(6),
      ))
    }
    _result
  }
}
