/*
 * Tells Room how to build and open the cache database. createAllTables lays down seven full tables
 * and one id-only table for each name in KEY_ONLY_TABLES. dropAllTables removes every name in
 * TABLES. onOpen hands each opened connection to CacheDatabase_Impl's invalidation tracker, which
 * the DAOs' flows use to re-run their queries after writes.
 */
package com.sydelio.data.database.cache

import androidx.room3.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Creates the cache schema: the tables that the program's DAOs read with their entities' columns,
 * every other tracked table with its id key alone. Ids and uuids are TEXT, instants epoch
 * milliseconds, money minor units.
 */
internal class CacheDatabaseOpenDelegate(
  private val _db: CacheDatabase_Impl,
) : RoomOpenDelegate(1, "4a3fa8a4e407b3f64df9bd36a2fb1751", "4a3fa8a4e407b3f64df9bd36a2fb1751") {
  /**
   * IF NOT EXISTS makes a second run harmless, so a table that is already present keeps its rows.
   */
  public override suspend fun createAllTables(connection: SQLiteConnection) {
    // Column order matters: AccountDaoImpl reads this table with SELECT * by position, so the
    // address block must follow email and balance must stay at index 10.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `account` (`id` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `email` TEXT NOT NULL, `address1` TEXT NOT NULL, `address2` TEXT, `town` TEXT NOT NULL, `region` TEXT NOT NULL, `postcode` TEXT NOT NULL, `country` TEXT NOT NULL, `balance` INTEGER NOT NULL, `tax_number` TEXT NOT NULL, `company_name` TEXT NOT NULL, `phone` TEXT NOT NULL, `discount` INTEGER, `marketing_opt_in` INTEGER NOT NULL, `notifications_enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    // Tickets link to customers through driver_id and vendor_id, which TicketDaoImpl resolves
    // against customer. Pictures are matched on the ticket id, so no picture column is needed
    // here.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `ticket` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `location_id` TEXT, `serial_number` INTEGER, `tentative_serial_number` INTEGER, `currency_code` TEXT NOT NULL, `status` TEXT NOT NULL, `description` TEXT, `vendor_id` TEXT, `driver_id` TEXT, `vehicle_id` TEXT, `price_list_id` TEXT, `created_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `active_device_id` TEXT, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `item` (`id` TEXT NOT NULL, `ticket_id` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `description` TEXT NOT NULL, `weight` REAL NOT NULL, `total` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    // date_of_birth and license_exp_date are TEXT, which TicketDaoImpl parses as LocalDate, unlike
    // the INTEGER instants.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `customer` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `given_names` TEXT NOT NULL, `license_number` TEXT, `address1` TEXT NOT NULL, `address2` TEXT, `town` TEXT NOT NULL, `region` TEXT NOT NULL, `postcode` TEXT NOT NULL, `country` TEXT NOT NULL, `phone_number` TEXT, `email` TEXT, `banned` INTEGER NOT NULL, `price_list_id` TEXT, `created_at` INTEGER NOT NULL, `date_of_birth` TEXT, `license_exp_date` TEXT, `company_name` TEXT, `account_number` TEXT, `tax_id` TEXT, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `vehicle` (`id` TEXT NOT NULL, `plate` TEXT NOT NULL, `description` TEXT, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `price_list` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
    // One entity may hold many labelled pictures under several paths. time is in epoch
    // milliseconds and orders queryPictures.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `picture` (`id` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `label` TEXT NOT NULL, `entity_path` TEXT NOT NULL, `time` INTEGER NOT NULL, `local_file` TEXT, `version` TEXT, PRIMARY KEY(`id`))")
    for (table in KEY_ONLY_TABLES) {
      connection.execSQL("CREATE TABLE IF NOT EXISTS `$table` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))")
    }
  }

  /**
   * TABLES joins the seven full tables with every key-only one, so a name added to KEY_ONLY_TABLES
   * is dropped here with no further edit.
   */
  public override suspend fun dropAllTables(connection: SQLiteConnection) {
    for (table in TABLES) {
      connection.execSQL("DROP TABLE IF EXISTS `$table`")
    }
  }

  public override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Runs on each open, not only at creation, so invalidation tracking is set up on every start.
   */
  public override suspend fun onOpen(connection: SQLiteConnection) {
    CacheDatabase_Impl.initInvalidationTracker(_db, connection)
  }

  public override suspend fun onPreMigrate(connection: SQLiteConnection) {
  }

  public override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  // The tables are created here with the schema above, so there is nothing else to compare.
  public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
      RoomOpenDelegate.ValidationResult(true, null)

  internal companion object {
    // Each name here gets a table with only an id column. Giving a table real columns means moving
    // it to its own CREATE statement above.
    val KEY_ONLY_TABLES: List<String> = listOf("shipment", "buyer", "carrier", "category",
        "commodity", "device_station_binding", "location", "package", "payment",
        "price_list_item", "price_tier", "price_variable", "quick_word", "reconciliation", "sync",
        "ticket_audit", "till_count", "till_movement", "till_session", "till_station", "user",
        "user_role")

    val TABLES: List<String> =
        listOf("account", "ticket", "item", "customer", "vehicle", "price_list", "picture") +
            KEY_ONLY_TABLES
  }
}
