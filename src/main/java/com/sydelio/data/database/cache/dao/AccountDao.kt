/*
 * Reads and writes the single account row by id in the cache database. saveAccount replaces the
 * whole row, and updateAccount rewrites every column except id. observeAccount and getAccount
 * share queryAccount: the first returns a flow that re-reads when the account table changes, the
 * second reads once.
 */
package com.sydelio.data.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.sydelio.core.common.value.Money
import com.sydelio.core.model.Address
import com.sydelio.data.database.cache.model.AccountEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

public interface AccountDao {
  public fun observeAccount(id: Uuid): Flow<AccountEntity?>

  public suspend fun getAccount(id: Uuid): AccountEntity?

  public suspend fun saveAccount(entity: AccountEntity)

  public suspend fun updateAccount(
    id: Uuid,
    address1: String,
    address2: String?,
    town: String,
    region: String,
    postcode: String,
    country: String,
    email: String,
    firstName: String,
    lastName: String,
    balance: Money,
    taxNumber: String,
    companyName: String,
    phone: String,
    discount: Int?,
    marketingOptIn: Boolean,
    notificationsEnabled: Boolean,
  )
}

public class AccountDaoImpl(
  private val __db: RoomDatabase,
) : AccountDao {
  private val __insertAdapterOfAccountEntity: EntityInsertAdapter<AccountEntity> =
      object : EntityInsertAdapter<AccountEntity>() {
    // OR REPLACE makes saving an existing id replace the old row whole instead of failing on the
    // primary key.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `account` (`id`,`first_name`,`last_name`,`email`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`balance`,`tax_number`,`company_name`,`phone`,`discount`,`marketing_opt_in`,`notifications_enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Indexes are 1-based and follow the INSERT column list. bindAddress fills 5 to 10 (address1
    // to country), which is why balance jumps to 11.
    protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
      statement.bindText(1, entity.id.toString())
      statement.bindText(2, entity.firstName)
      statement.bindText(3, entity.lastName)
      statement.bindText(4, entity.email)
      statement.bindAddress(5, entity.address)
      statement.bindLong(11, entity.balance.minorUnits)
      statement.bindText(12, entity.taxNumber)
      statement.bindText(13, entity.companyName)
      statement.bindText(14, entity.phone)
      // The Int discount is widened to Long for binding; null becomes SQL NULL, which queryAccount
      // maps back to null.
      statement.bindNullableLong(15, entity.discount?.toLong())
      statement.bindBoolean(16, entity.marketingOptIn)
      statement.bindBoolean(17, entity.notificationsEnabled)
    }
  }

  /**
   * Re-runs queryAccount whenever the account table changes, and emits null while no row has that
   * id.
   */
  public override fun observeAccount(id: Uuid): Flow<AccountEntity?> =
      createFlow(__db, false, arrayOf("account")) { _connection -> queryAccount(_connection, id) }

  /**
   * Reads the same row once, read-only and outside a transaction.
   */
  public override suspend fun getAccount(id: Uuid): AccountEntity? =
      performSuspending(__db, true, false) { _connection -> queryAccount(_connection, id) }

  public override suspend fun saveAccount(entity: AccountEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAccountEntity.insert(_connection, entity)
    }
  }

  public override suspend fun updateAccount(
    id: Uuid,
    address1: String,
    address2: String?,
    town: String,
    region: String,
    postcode: String,
    country: String,
    email: String,
    firstName: String,
    lastName: String,
    balance: Money,
    taxNumber: String,
    companyName: String,
    phone: String,
    discount: Int?,
    marketingOptIn: Boolean,
    notificationsEnabled: Boolean,
  ) {
    // Sets every column except id from the arguments; an id with no row updates nothing and raises
    // no error.
    val _sql = "UPDATE `account` SET `address1` = ?, `address2` = ?, `town` = ?, `region` = ?, `postcode` = ?, `country` = ?, `email` = ?, `first_name` = ?, `last_name` = ?, `balance` = ?, `tax_number` = ?, `company_name` = ?, `phone` = ?, `discount` = ?, `marketing_opt_in` = ?, `notifications_enabled` = ? WHERE `id` = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindAddress(1, Address(address1, address2, town, region, postcode, country))
        // Positions follow the SET list: bindAddress took 1 to 6, so email is 7 and the WHERE id
        // comes last at 17.
        _stmt.bindText(7, email)
        _stmt.bindText(8, firstName)
        _stmt.bindText(9, lastName)
        _stmt.bindLong(10, balance.minorUnits)
        _stmt.bindText(11, taxNumber)
        _stmt.bindText(12, companyName)
        _stmt.bindText(13, phone)
        _stmt.bindNullableLong(14, discount?.toLong())
        _stmt.bindBoolean(15, marketingOptIn)
        _stmt.bindBoolean(16, notificationsEnabled)
        _stmt.bindText(17, id.toString())
        _stmt.step()
      }
    }
  }

  /**
   * Shared by the flow and the one-off read, so both map columns the same way.
   */
  private fun queryAccount(_connection: SQLiteConnection, id: Uuid): AccountEntity? {
    val _sql = "SELECT * FROM `account` WHERE `id` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id.toString())
      // When no row has the id, the result is null rather than an error.
      if (!_stmt.step()) return@use null
      // SELECT * returns columns in table order, so these 0-based indexes depend on the CREATE
      // TABLE order: the address at 4 to 9, balance at 10.
      AccountEntity(
        id = Uuid.parse(_stmt.getText(0)),
        firstName = _stmt.getText(1),
        lastName = _stmt.getText(2),
        email = _stmt.getText(3),
        address = _stmt.getAddress(4),
        balance = Money(_stmt.getLong(10)),
        taxNumber = _stmt.getText(11),
        companyName = _stmt.getText(12),
        phone = _stmt.getText(13),
        discount = if (_stmt.isNull(14)) null else _stmt.getInt(14),
        marketingOptIn = _stmt.getBoolean(15),
        notificationsEnabled = _stmt.getBoolean(16),
      )
    }
  }

  /**
   * Its queries need no converters, because uuids, money and the address are mapped by hand here.
   */
  public companion object : NoTypeConverters()
}
