/*
 * Gives DAO implementations a shared companion that reports no type converters, and declares the
 * interface and Impl pairs for tables the program does not query yet. Each of these Impls takes
 * the database as a plain constructor parameter and keeps no field of it, so it holds no reference
 * to the database. The tables themselves are created by CacheDatabaseOpenDelegate, most of them
 * with an id column alone.
 */
package com.sydelio.data.database.cache.dao

import androidx.room3.RoomDatabase
import kotlin.reflect.KClass

/**
 * Companion of a DAO implementation whose queries need no type converters: both lists that
 * CacheDatabase_Impl reports to Room are empty.
 */
public open class NoTypeConverters {
  /**
   * Both lists are empty because the hand-written DAOs convert uuids, instants, money and
   * addresses themselves with the Statements helpers.
   */
  public fun columnTypeConverters(): List<KClass<*>> = emptyList()

  public fun daoReturnTypeConverters(): List<KClass<*>> = emptyList()
}

// The DAOs below have no queries that the program calls yet; each still has its table.

public interface BuyerDao

/**
 * __db is a constructor parameter, not a property, so this stub stores nothing.
 */
public class BuyerDaoImpl(__db: RoomDatabase) : BuyerDao {
  public companion object : NoTypeConverters()
}

public interface CarrierDao

public class CarrierDaoImpl(__db: RoomDatabase) : CarrierDao {
  public companion object : NoTypeConverters()
}

public interface CategoryDao

public class CategoryDaoImpl(__db: RoomDatabase) : CategoryDao {
  public companion object : NoTypeConverters()
}

public interface CommodityDao

public class CommodityDaoImpl(__db: RoomDatabase) : CommodityDao {
  public companion object : NoTypeConverters()
}

public interface CustomerDao

/**
 * The customer table has full columns, but its rows are read by TicketDaoImpl when it resolves a
 * ticket's driver and vendor.
 */
public class CustomerDaoImpl(__db: RoomDatabase) : CustomerDao {
  public companion object : NoTypeConverters()
}

public interface DeviceStationBindingDao

/**
 * Pairs with the device_station_binding table, which holds only an id.
 */
public class DeviceStationBindingDaoImpl(__db: RoomDatabase) : DeviceStationBindingDao {
  public companion object : NoTypeConverters()
}

public interface ItemDao

/**
 * Item rows are read by TicketDaoImpl one ticket at a time, not through this DAO.
 */
public class ItemDaoImpl(__db: RoomDatabase) : ItemDao {
  public companion object : NoTypeConverters()
}

public interface LocationDao

public class LocationDaoImpl(__db: RoomDatabase) : LocationDao {
  public companion object : NoTypeConverters()
}

public interface PackageDao

public class PackageDaoImpl(__db: RoomDatabase) : PackageDao {
  public companion object : NoTypeConverters()
}

public interface PaymentDao

/**
 * The payment table holds only an id in this schema.
 */
public class PaymentDaoImpl(__db: RoomDatabase) : PaymentDao {
  public companion object : NoTypeConverters()
}

public interface PriceListItemDao

/**
 * price_list_item is an id-only table of its own, separate from price_list.
 */
public class PriceListItemDaoImpl(__db: RoomDatabase) : PriceListItemDao {
  public companion object : NoTypeConverters()
}

public interface PriceListDao

/**
 * Price-list rows are read by TicketDaoImpl.queryPriceList, one id at a time.
 */
public class PriceListDaoImpl(__db: RoomDatabase) : PriceListDao {
  public companion object : NoTypeConverters()
}

public interface PriceTierDao

public class PriceTierDaoImpl(__db: RoomDatabase) : PriceTierDao {
  public companion object : NoTypeConverters()
}

public interface PriceVariableDao

public class PriceVariableDaoImpl(__db: RoomDatabase) : PriceVariableDao {
  public companion object : NoTypeConverters()
}

public interface QuickWordDao

public class QuickWordDaoImpl(__db: RoomDatabase) : QuickWordDao {
  public companion object : NoTypeConverters()
}

public interface ReconciliationDao

public class ReconciliationDaoImpl(__db: RoomDatabase) : ReconciliationDao {
  public companion object : NoTypeConverters()
}

public interface ShipmentDao

public class ShipmentDaoImpl(__db: RoomDatabase) : ShipmentDao {
  public companion object : NoTypeConverters()
}

public interface SyncDao

/**
 * The sync table, like the other id-only tables, is created and dropped with the rest of the
 * cache.
 */
public class SyncDaoImpl(__db: RoomDatabase) : SyncDao {
  public companion object : NoTypeConverters()
}

public interface TicketAuditDao

public class TicketAuditDaoImpl(__db: RoomDatabase) : TicketAuditDao {
  public companion object : NoTypeConverters()
}

public interface TillCountDao

public class TillCountDaoImpl(__db: RoomDatabase) : TillCountDao {
  public companion object : NoTypeConverters()
}

public interface TillMovementDao

public class TillMovementDaoImpl(__db: RoomDatabase) : TillMovementDao {
  public companion object : NoTypeConverters()
}

public interface TillSessionDao

public class TillSessionDaoImpl(__db: RoomDatabase) : TillSessionDao {
  public companion object : NoTypeConverters()
}

public interface TillStationDao

public class TillStationDaoImpl(__db: RoomDatabase) : TillStationDao {
  public companion object : NoTypeConverters()
}

public interface UserDao

/**
 * Pairs with the user table, which holds only an id.
 */
public class UserDaoImpl(__db: RoomDatabase) : UserDao {
  public companion object : NoTypeConverters()
}
