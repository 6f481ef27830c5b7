/*
 * Caches tickets and assembles them for display. upsertTicket writes one ticket row whole.
 * observeTicketBundles reads an account's tickets newest first, then runs further queries per
 * ticket for its items, driver and vendor customers with their pictures, vehicle, price list and
 * the ticket's own pictures. The whole assembly re-runs whenever any of those six tables changes.
 */
package com.sydelio.data.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.sydelio.core.common.value.Money
import com.sydelio.data.database.cache.model.AddressEntity
import com.sydelio.data.database.cache.model.CustomerEntity
import com.sydelio.data.database.cache.model.ItemEntity
import com.sydelio.data.database.cache.model.PriceListEntity
import com.sydelio.data.database.cache.model.TicketBundle
import com.sydelio.data.database.cache.model.TicketEntity
import com.sydelio.data.database.cache.model.VehicleEntity
import io.fluidsonic.currency.CurrencyCode
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

public interface TicketDao {
  /** The account's tickets with their related rows, newest first. */
  public fun observeTicketBundles(accountId: Uuid): Flow<List<TicketBundle>>

  public suspend fun upsertTicket(entity: TicketEntity)
}

public class TicketDaoImpl(
  private val __db: RoomDatabase,
) : TicketDao {
  private val __insertAdapterOfTicketEntity: EntityInsertAdapter<TicketEntity> =
      object : EntityInsertAdapter<TicketEntity>() {
    // OR REPLACE replaces an existing ticket with the same id; item and picture rows are in other
    // tables and stay as they are.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `ticket` (`id`,`account_id`,`location_id`,`serial_number`,`tentative_serial_number`,`currency_code`,`status`,`description`,`vendor_id`,`driver_id`,`vehicle_id`,`price_list_id`,`created_at`,`modified_at`,`active_device_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Optional uuids are converted to text only when present, so a missing location, vendor,
    // driver, vehicle or price list binds NULL.
    protected override fun bind(statement: SQLiteStatement, entity: TicketEntity) {
      statement.bindText(1, entity.id.toString())
      statement.bindText(2, entity.accountId.toString())
      statement.bindNullableText(3, entity.locationId?.toString())
      statement.bindNullableLong(4, entity.serialNumber)
      statement.bindNullableLong(5, entity.tentativeSerialNumber)
      // The currency is stored as its code string and read back with CurrencyCode.parse.
      statement.bindText(6, entity.currencyCode.value)
      statement.bindText(7, entity.status)
      statement.bindNullableText(8, entity.description)
      statement.bindNullableText(9, entity.vendorId?.toString())
      statement.bindNullableText(10, entity.driverId?.toString())
      statement.bindNullableText(11, entity.vehicleId?.toString())
      statement.bindNullableText(12, entity.priceListId?.toString())
      // Instants are cut to epoch milliseconds, matching getInstant on the way back.
      statement.bindLong(13, entity.createdAt.toEpochMilliseconds())
      statement.bindLong(14, entity.modifiedAt.toEpochMilliseconds())
      statement.bindNullableText(15, entity.activeDeviceId)
    }
  }

  public override fun observeTicketBundles(accountId: Uuid): Flow<List<TicketBundle>> {
    val _sql = "SELECT `id`,`account_id`,`location_id`,`serial_number`,`tentative_serial_number`,`currency_code`,`status`,`description`,`vendor_id`,`driver_id`,`vehicle_id`,`price_list_id`,`created_at`,`modified_at`,`active_device_id` FROM `ticket` WHERE `account_id` = ? ORDER BY `created_at` DESC"
    // Passing true runs the whole read in one transaction, so the tickets and the rows gathered
    // for them come from the same state. A write to any of the six listed tables re-runs it;
    // writes to other tables do not.
    return createFlow(__db, true, arrayOf("ticket", "item", "customer", "picture", "vehicle", "price_list")) { _connection ->
      val _tickets = _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, accountId.toString())
        val _result = mutableListOf<TicketEntity>()
        while (_stmt.step()) {
          _result.add(TicketEntity(
            id = _stmt.getUuid(0),
            accountId = _stmt.getUuid(1),
            locationId = _stmt.getNullableUuid(2),
            serialNumber = _stmt.getNullableLong(3),
            tentativeSerialNumber = _stmt.getNullableLong(4),
            currencyCode = CurrencyCode.parse(_stmt.getText(5)),
            status = _stmt.getText(6),
            description = _stmt.getNullableText(7),
            vendorId = _stmt.getNullableUuid(8),
            driverId = _stmt.getNullableUuid(9),
            vehicleId = _stmt.getNullableUuid(10),
            priceListId = _stmt.getNullableUuid(11),
            createdAt = _stmt.getInstant(12),
            modifiedAt = _stmt.getInstant(13),
            activeDeviceId = _stmt.getNullableText(14),
          ))
        }
        _result
      }
      // Runs after the ticket statement is closed, one query per related row per ticket. address
      // comes from the driver and secondAddress from the vendor. Ten tickets with all links set
      // take 10 × (1 item + 2 × 2 customer and pictures + 1 vehicle + 1 price list + 1 picture) =
      // 80 queries beyond the first.
      _tickets.map { ticket ->
        TicketBundle(
          ticket = ticket,
          items = queryItems(_connection, ticket.id),
          address = ticket.driverId?.let { queryAddress(_connection, it) },
          secondAddress = ticket.vendorId?.let { queryAddress(_connection, it) },
          vehicle = ticket.vehicleId?.let { queryVehicle(_connection, it) },
          priceList = ticket.priceListId?.let { queryPriceList(_connection, it) },
          pictures = queryPictures(_connection, ticket.id, null),
        )
      }
    }
  }

  /**
   * Writes only the ticket row inside a write transaction; items and pictures are not saved here.
   */
  public override suspend fun upsertTicket(entity: TicketEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTicketEntity.insert(_connection, entity)
    }
  }

  /**
   * There is no ORDER BY, so items arrive in storage order; sort_order is carried into order for
   * placing them.
   */
  private fun queryItems(_connection: SQLiteConnection, ticketId: Uuid): List<ItemEntity> {
    val _sql = "SELECT `id`,`ticket_id`,`sort_order`,`description`,`weight`,`total` FROM `item` WHERE `ticket_id` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, ticketId.toString())
      val _result = mutableListOf<ItemEntity>()
      while (_stmt.step()) {
        _result.add(ItemEntity(
          id = _stmt.getUuid(0),
          ticketId = _stmt.getUuid(1),
          order = _stmt.getInt(2),
          description = _stmt.getText(3),
          weight = _stmt.getDouble(4),
          total = Money(_stmt.getLong(5)),
        ))
      }
      _result
    }
  }

  /**
   * Returns the customer row with that id together with all of that customer's pictures, under any
   * entity path.
   */
  private fun queryAddress(_connection: SQLiteConnection, customerId: Uuid): AddressEntity? {
    val _sql = "SELECT `id`,`account_id`,`family_name`,`given_names`,`license_number`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`phone_number`,`email`,`banned`,`price_list_id`,`created_at`,`date_of_birth`,`license_exp_date`,`company_name`,`account_number`,`tax_id` FROM `customer` WHERE `id` = ?"
    val _customer = _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, customerId.toString())
      // This return leaves queryAddress itself through the inline use, so the statement is still
      // closed and no picture query runs for a missing customer.
      if (!_stmt.step()) return null
      // Indexes follow the SELECT list: the address takes 5 to 10, phone_number is 11, and the two
      // dates are parsed from ISO text.
      CustomerEntity(
        id = _stmt.getUuid(0),
        accountId = _stmt.getUuid(1),
        familyName = _stmt.getText(2),
        givenNames = _stmt.getText(3),
        licenseNumber = _stmt.getNullableText(4),
        address = _stmt.getAddress(5),
        phoneNumber = _stmt.getNullableText(11),
        email = _stmt.getNullableText(12),
        banned = _stmt.getBoolean(13),
        priceListId = _stmt.getNullableUuid(14),
        createdAt = _stmt.getInstant(15),
        dateOfBirth = _stmt.getNullableText(16)?.let(LocalDate::parse),
        licenseExpDate = _stmt.getNullableText(17)?.let(LocalDate::parse),
        companyName = _stmt.getNullableText(18),
        accountNumber = _stmt.getNullableText(19),
        taxId = _stmt.getNullableText(20),
      )
    }
    // Runs after use has closed the customer statement, so only one statement is open on the
    // connection at a time.
    return AddressEntity(_customer, queryPictures(_connection, customerId, null))
  }

  private fun queryVehicle(_connection: SQLiteConnection, id: Uuid): VehicleEntity? {
    val _sql = "SELECT `id`,`plate`,`description` FROM `vehicle` WHERE `id` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id.toString())
      // A vehicle id with no row gives null, so the bundle still builds when the vehicle is not
      // cached.
      if (_stmt.step()) VehicleEntity(_stmt.getUuid(0), _stmt.getText(1), _stmt.getNullableText(2)) else null
    }
  }

  private fun queryPriceList(_connection: SQLiteConnection, id: Uuid): PriceListEntity? {
    val _sql = "SELECT `id`,`name` FROM `price_list` WHERE `id` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id.toString())
      if (_stmt.step()) PriceListEntity(_stmt.getUuid(0), _stmt.getText(1)) else null
    }
  }

  public companion object : NoTypeConverters()
}
