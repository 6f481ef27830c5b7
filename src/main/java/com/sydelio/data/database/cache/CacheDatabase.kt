/*
 * Declares the local cache database that the data layer reads and writes through. It exposes one
 * abstract DAO property per table group, 27 in all, and leaves building them to the subclass
 * CacheDatabase_Impl. That subclass creates every DAO with the same database instance. Callers
 * read a property once to get its DAO and then run queries through it, so all DAOs work against
 * one database object and its change tracking.
 */
package com.sydelio.data.database.cache

import androidx.room3.RoomDatabase
import com.sydelio.data.database.cache.dao.AccountDao
import com.sydelio.data.database.cache.dao.BuyerDao
import com.sydelio.data.database.cache.dao.CarrierDao
import com.sydelio.data.database.cache.dao.CategoryDao
import com.sydelio.data.database.cache.dao.CommodityDao
import com.sydelio.data.database.cache.dao.CustomerDao
import com.sydelio.data.database.cache.dao.DeviceStationBindingDao
import com.sydelio.data.database.cache.dao.ItemDao
import com.sydelio.data.database.cache.dao.LocationDao
import com.sydelio.data.database.cache.dao.PackageDao
import com.sydelio.data.database.cache.dao.PaymentDao
import com.sydelio.data.database.cache.dao.PictureDao
import com.sydelio.data.database.cache.dao.PriceListItemDao
import com.sydelio.data.database.cache.dao.PriceListDao
import com.sydelio.data.database.cache.dao.PriceTierDao
import com.sydelio.data.database.cache.dao.PriceVariableDao
import com.sydelio.data.database.cache.dao.QuickWordDao
import com.sydelio.data.database.cache.dao.ReconciliationDao
import com.sydelio.data.database.cache.dao.ShipmentDao
import com.sydelio.data.database.cache.dao.SyncDao
import com.sydelio.data.database.cache.dao.TicketAuditDao
import com.sydelio.data.database.cache.dao.TicketDao
import com.sydelio.data.database.cache.dao.TillCountDao
import com.sydelio.data.database.cache.dao.TillMovementDao
import com.sydelio.data.database.cache.dao.TillSessionDao
import com.sydelio.data.database.cache.dao.TillStationDao
import com.sydelio.data.database.cache.dao.UserDao

/**
 * Kept abstract with only abstract vals. CacheDatabase_Impl overrides each one with a lazily built
 * implementation, so adding a DAO here also needs a matching override, factory and converter
 * entries in that class.
 */
abstract class CacheDatabase : RoomDatabase() {
    /**
     * Callers get DAOs only through these properties. In CacheDatabase_Impl each getter returns
     * the same object on every read of one database instance, so holding a reference to a DAO is
     * the same as reading the property again.
     */
    abstract val accountDao: AccountDao
    abstract val shipmentDao: ShipmentDao
    abstract val buyerDao: BuyerDao
    abstract val carrierDao: CarrierDao
    abstract val categoryDao: CategoryDao
    abstract val commodityDao: CommodityDao
    abstract val customerDao: CustomerDao
    abstract val deviceStationBindingDao: DeviceStationBindingDao
    abstract val itemDao: ItemDao
    abstract val locationDao: LocationDao
    abstract val packageDao: PackageDao
    abstract val paymentDao: PaymentDao
    abstract val pictureDao: PictureDao
    abstract val priceListItemDao: PriceListItemDao
    abstract val priceListDao: PriceListDao
    abstract val priceTierDao: PriceTierDao
    abstract val priceVariableDao: PriceVariableDao
    abstract val quickWordDao: QuickWordDao
    abstract val reconciliationDao: ReconciliationDao
    abstract val syncDao: SyncDao
    abstract val ticketDao: TicketDao
    abstract val ticketAuditDao: TicketAuditDao
    abstract val tillCountDao: TillCountDao
    abstract val tillMovementDao: TillMovementDao
    abstract val tillSessionDao: TillSessionDao
    abstract val tillStationDao: TillStationDao
    abstract val userDao: UserDao
}
