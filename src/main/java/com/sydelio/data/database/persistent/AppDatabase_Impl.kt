/*
 * Builds the database behind AppDatabase: the open delegate creates the `preference` and `change`
 * tables, and each DAO is made lazily over this instance. Creation, dropping, clearing and change
 * tracking all go through TABLES, so they always cover the same two tables. The invalidation
 * tracker is connected in onOpen. After that, flows made by the DAOs re-run when a write lands on
 * a watched table.
 */
package com.sydelio.data.database.persistent

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.sydelio.data.database.persistent.dao.ChangeDao
import com.sydelio.data.database.persistent.dao.ChangeDaoImpl
import com.sydelio.data.database.persistent.dao.PreferenceDao
import com.sydelio.data.database.persistent.dao.PreferenceDaoImpl
import kotlin.reflect.KClass

/**
 * Concrete database that wires each DAO to this instance, as CacheDatabase_Impl does for the cache.
 */
public class AppDatabase_Impl() : AppDatabase() {
  /**
   * Built on first access and then reused, so every caller of preferenceDao shares one instance.
   */
  private val _preferenceDao: Lazy<PreferenceDao> = lazy {
    PreferenceDaoImpl(this)
  }

  private val _changeDao: Lazy<ChangeDao> = lazy {
    ChangeDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate = AppDatabaseOpenDelegate(this)

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

  /**
   * Both DAO companions extend NoTypeConverters, and these maps pair each DAO with the converters
   * its companion reports.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
      mapOf(PreferenceDao::class to PreferenceDaoImpl.columnTypeConverters(),
          ChangeDao::class to ChangeDaoImpl.columnTypeConverters())

  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
      mapOf(PreferenceDao::class to PreferenceDaoImpl.daoReturnTypeConverters(),
          ChangeDao::class to ChangeDaoImpl.daoReturnTypeConverters())

  public override suspend fun clearAllTables() {
    performClear(this, false, *TABLES)
  }

  public override val preferenceDao: PreferenceDao
    get() = _preferenceDao.value

  public override val changeDao: ChangeDao
    get() = _changeDao.value

  private class AppDatabaseOpenDelegate(
    private val _db: AppDatabase_Impl,
  ) : RoomOpenDelegate(1, "9b6a8a1d9bcd25e1055ec236ec966194", "9b6a8a1d9bcd25e1055ec236ec966194") {
    public override suspend fun createAllTables(connection: SQLiteConnection) {
      // `key` is the primary key, which lets PreferenceDao's INSERT OR REPLACE overwrite an
      // existing value instead of adding a second row.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `preference` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
      // Rows are keyed by `timestamp`. ChangeDaoImpl reads columns by position, so the column
      // order here must match its readChange.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `change` (`timestamp` INTEGER NOT NULL, `account_id` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `change` TEXT NOT NULL, PRIMARY KEY(`timestamp`))")
    }

    public override suspend fun dropAllTables(connection: SQLiteConnection) {
      TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
    }

    public override suspend fun onCreate(connection: SQLiteConnection) {
    }

    public override suspend fun onOpen(connection: SQLiteConnection) {
      // Connects the tracker to the open connection so that table writes reach the DAO flows.
      _db.internalInitInvalidationTracker(connection)
    }

    public override suspend fun onPreMigrate(connection: SQLiteConnection) {
    }

    public override suspend fun onPostMigrate(connection: SQLiteConnection) {
    }

    public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
        RoomOpenDelegate.ValidationResult(true, null)
  }

  private companion object {
    val TABLES: Array<String> = arrayOf("preference", "change")
  }
}
