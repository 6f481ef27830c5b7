/*
 * Supplies the concrete database behind CacheDatabase. It builds each DAO on first use, registers
 * the cache table names with the invalidation tracker, reports each DAO's converter needs, and
 * opens, creates and clears the schema through CacheDatabaseOpenDelegate. The base RoomDatabase
 * calls the protected create and get methods while it sets itself up, and after that callers only
 * touch the DAO properties. Every DAO is constructed with this one instance, so all of them share
 * its connections and change notifications. The open delegate calls back in through the companion
 * object to start the invalidation tracker on a connection it holds.
 */
package com.sydelio.data.database.cache

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import com.sydelio.data.database.cache.dao.AccountDao
import com.sydelio.data.database.cache.dao.AccountDaoImpl
import com.sydelio.data.database.cache.dao.BuyerDao
import com.sydelio.data.database.cache.dao.BuyerDaoImpl
import com.sydelio.data.database.cache.dao.CarrierDao
import com.sydelio.data.database.cache.dao.CarrierDaoImpl
import com.sydelio.data.database.cache.dao.CategoryDao
import com.sydelio.data.database.cache.dao.CategoryDaoImpl
import com.sydelio.data.database.cache.dao.CommodityDao
import com.sydelio.data.database.cache.dao.CommodityDaoImpl
import com.sydelio.data.database.cache.dao.CustomerDao
import com.sydelio.data.database.cache.dao.CustomerDaoImpl
import com.sydelio.data.database.cache.dao.DeviceStationBindingDao
import com.sydelio.data.database.cache.dao.DeviceStationBindingDaoImpl
import com.sydelio.data.database.cache.dao.ItemDao
import com.sydelio.data.database.cache.dao.ItemDaoImpl
import com.sydelio.data.database.cache.dao.LocationDao
import com.sydelio.data.database.cache.dao.LocationDaoImpl
import com.sydelio.data.database.cache.dao.PackageDao
import com.sydelio.data.database.cache.dao.PackageDaoImpl
import com.sydelio.data.database.cache.dao.PaymentDao
import com.sydelio.data.database.cache.dao.PaymentDaoImpl
import com.sydelio.data.database.cache.dao.PictureDao
import com.sydelio.data.database.cache.dao.PictureDaoImpl
import com.sydelio.data.database.cache.dao.PriceListItemDao
import com.sydelio.data.database.cache.dao.PriceListItemDaoImpl
import com.sydelio.data.database.cache.dao.PriceListDao
import com.sydelio.data.database.cache.dao.PriceListDaoImpl
import com.sydelio.data.database.cache.dao.PriceTierDao
import com.sydelio.data.database.cache.dao.PriceTierDaoImpl
import com.sydelio.data.database.cache.dao.PriceVariableDao
import com.sydelio.data.database.cache.dao.PriceVariableDaoImpl
import com.sydelio.data.database.cache.dao.QuickWordDao
import com.sydelio.data.database.cache.dao.QuickWordDaoImpl
import com.sydelio.data.database.cache.dao.ReconciliationDao
import com.sydelio.data.database.cache.dao.ReconciliationDaoImpl
import com.sydelio.data.database.cache.dao.ShipmentDao
import com.sydelio.data.database.cache.dao.ShipmentDaoImpl
import com.sydelio.data.database.cache.dao.SyncDao
import com.sydelio.data.database.cache.dao.SyncDaoImpl
import com.sydelio.data.database.cache.dao.TicketAuditDao
import com.sydelio.data.database.cache.dao.TicketAuditDaoImpl
import com.sydelio.data.database.cache.dao.TicketDao
import com.sydelio.data.database.cache.dao.TicketDaoImpl
import com.sydelio.data.database.cache.dao.TillCountDao
import com.sydelio.data.database.cache.dao.TillCountDaoImpl
import com.sydelio.data.database.cache.dao.TillMovementDao
import com.sydelio.data.database.cache.dao.TillMovementDaoImpl
import com.sydelio.data.database.cache.dao.TillSessionDao
import com.sydelio.data.database.cache.dao.TillSessionDaoImpl
import com.sydelio.data.database.cache.dao.TillStationDao
import com.sydelio.data.database.cache.dao.TillStationDaoImpl
import com.sydelio.data.database.cache.dao.UserDao
import com.sydelio.data.database.cache.dao.UserDaoImpl
import kotlin.reflect.KClass

/**
 * Silences compiler warnings about casts, unchecked generics, redundant projections and
 * qualifiers, and unused lambda parameters that this style of code raises. It has no effect at
 * runtime.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER"])
public class CacheDatabase_Impl() : CacheDatabase() {
  /**
   * Each DAO sits behind a Kotlin lazy delegate in the default synchronized mode. The first read
   * of its property builds it exactly once, even under concurrent access, and every later read
   * returns that object. Deferring the factory call also keeps this from being handed to a DAO
   * while the instance is still being constructed.
   */
  private val _accountDao: Lazy<AccountDao> = lazy {
    createAccountDao(this)
  }

  private val _shipmentDao: Lazy<ShipmentDao> = lazy {
    createShipmentDao(this)
  }

  private val _buyerDao: Lazy<BuyerDao> = lazy {
    createBuyerDao(this)
  }

  private val _carrierDao: Lazy<CarrierDao> = lazy {
    createCarrierDao(this)
  }

  private val _categoryDao: Lazy<CategoryDao> = lazy {
    createCategoryDao(this)
  }

  private val _commodityDao: Lazy<CommodityDao> = lazy {
    createCommodityDao(this)
  }

  private val _customerDao: Lazy<CustomerDao> = lazy {
    createCustomerDao(this)
  }

  private val _deviceStationBindingDao: Lazy<DeviceStationBindingDao> = lazy {
    createDeviceStationBindingDao(this)
  }

  private val _itemDao: Lazy<ItemDao> = lazy {
    createItemDao(this)
  }

  private val _locationDao: Lazy<LocationDao> = lazy {
    createLocationDao(this)
  }

  private val _packageDao: Lazy<PackageDao> = lazy {
    createPackageDao(this)
  }

  private val _paymentDao: Lazy<PaymentDao> = lazy {
    createPaymentDao(this)
  }

  private val _pictureDao: Lazy<PictureDao> = lazy {
    createPictureDao(this)
  }

  private val _priceListItemDao: Lazy<PriceListItemDao> = lazy {
    createPriceListItemDao(this)
  }

  private val _priceListDao: Lazy<PriceListDao> = lazy {
    createPriceListDao(this)
  }

  private val _priceTierDao: Lazy<PriceTierDao> = lazy {
    createPriceTierDao(this)
  }

  private val _priceVariableDao: Lazy<PriceVariableDao> = lazy {
    createPriceVariableDao(this)
  }

  private val _quickWordDao: Lazy<QuickWordDao> = lazy {
    createQuickWordDao(this)
  }

  private val _reconciliationDao: Lazy<ReconciliationDao> = lazy {
    createReconciliationDao(this)
  }

  private val _syncDao: Lazy<SyncDao> = lazy {
    createSyncDao(this)
  }

  private val _ticketDao: Lazy<TicketDao> = lazy {
    createTicketDao(this)
  }

  private val _ticketAuditDao: Lazy<TicketAuditDao> = lazy {
    createTicketAuditDao(this)
  }

  private val _tillCountDao: Lazy<TillCountDao> = lazy {
    createTillCountDao(this)
  }

  private val _tillMovementDao: Lazy<TillMovementDao> = lazy {
    createTillMovementDao(this)
  }

  private val _tillSessionDao: Lazy<TillSessionDao> = lazy {
    createTillSessionDao(this)
  }

  private val _tillStationDao: Lazy<TillStationDao> = lazy {
    createTillStationDao(this)
  }

  /**
   * The fields follow the order of the abstract properties. The order has no effect, because each
   * delegate is built on its own at its first read.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    createUserDao(this)
  }

  /**
   * Returns a new delegate that holds this database. The delegate uses it to reach the table list
   * and initInvalidationTracker.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
      return CacheDatabaseOpenDelegate(this)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Left empty, so no table is registered as a shadow of another table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Also empty, so no view is mapped to base tables. Observers are matched only against the
    // plain table names passed next.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These 29 names are the tables whose writes can notify observers. They include user_role and
    // vehicle, which have no DAO property on this class. A table left out of this list would never
    // invalidate queries that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables,
        "account",
        "shipment",
        "buyer",
        "carrier",
        "category",
        "commodity",
        "customer",
        "device_station_binding",
        "item",
        "location",
        "package",
        "payment",
        "picture",
        "price_list_item",
        "price_list",
        "price_tier",
        "price_variable",
        "quick_word",
        "reconciliation",
        "sync",
        "ticket",
        "ticket_audit",
        "till_count",
        "till_movement",
        "till_session",
        "till_station",
        "user",
        "user_role",
        "vehicle")
  }

  /**
   * Builds a fresh map on each call. The key is the DAO interface and the value is the list of
   * converter classes its implementation reports for column values. The base class uses it to see
   * which converter classes each DAO needs.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _columnTypeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> =
        mutableMapOf<KClass<*>, List<KClass<*>>>()
    // Keys are the interface classes, not the Impl classes, so a lookup by the type callers see
    // succeeds. Each interface is put once, so no entry overwrites another.
    _columnTypeConvertersMap.put(AccountDao::class, AccountDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(ShipmentDao::class, ShipmentDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(BuyerDao::class, BuyerDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(CarrierDao::class, CarrierDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(CategoryDao::class, CategoryDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(CommodityDao::class, CommodityDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(CustomerDao::class, CustomerDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(DeviceStationBindingDao::class,
        DeviceStationBindingDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(ItemDao::class, ItemDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(LocationDao::class, LocationDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PackageDao::class, PackageDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PaymentDao::class, PaymentDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PictureDao::class, PictureDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PriceListItemDao::class,
        PriceListItemDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PriceListDao::class, PriceListDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PriceTierDao::class, PriceTierDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(PriceVariableDao::class,
        PriceVariableDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(QuickWordDao::class, QuickWordDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(ReconciliationDao::class,
        ReconciliationDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(SyncDao::class, SyncDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TicketDao::class, TicketDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TicketAuditDao::class, TicketAuditDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TillCountDao::class, TillCountDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TillMovementDao::class, TillMovementDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TillSessionDao::class, TillSessionDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(TillStationDao::class, TillStationDaoImpl.columnTypeConverters())
    _columnTypeConvertersMap.put(UserDao::class, UserDaoImpl.columnTypeConverters())
    // The mutable map is returned typed as a read-only Map. This class keeps no reference to it.
    return _columnTypeConvertersMap
  }

  /**
   * Same shape as the column map, but filled from each implementation's daoReturnTypeConverters. A
   * DAO can therefore need different classes for mapping whole return values than for single
   * columns.
   */
  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>,
      List<KClass<*>>> {
    val _daoReturnTypeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> =
        mutableMapOf<KClass<*>, List<KClass<*>>>()
    _daoReturnTypeConvertersMap.put(AccountDao::class, AccountDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(ShipmentDao::class, ShipmentDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(BuyerDao::class, BuyerDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(CarrierDao::class, CarrierDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(CategoryDao::class, CategoryDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(CommodityDao::class,
        CommodityDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(CustomerDao::class, CustomerDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(DeviceStationBindingDao::class,
        DeviceStationBindingDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(ItemDao::class, ItemDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(LocationDao::class, LocationDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PackageDao::class, PackageDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PaymentDao::class, PaymentDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PictureDao::class, PictureDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PriceListItemDao::class,
        PriceListItemDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PriceListDao::class,
        PriceListDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PriceTierDao::class,
        PriceTierDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(PriceVariableDao::class,
        PriceVariableDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(QuickWordDao::class,
        QuickWordDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(ReconciliationDao::class,
        ReconciliationDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(SyncDao::class, SyncDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TicketDao::class, TicketDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TicketAuditDao::class,
        TicketAuditDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TillCountDao::class,
        TillCountDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TillMovementDao::class,
        TillMovementDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TillSessionDao::class,
        TillSessionDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(TillStationDao::class,
        TillStationDaoImpl.daoReturnTypeConverters())
    _daoReturnTypeConvertersMap.put(UserDao::class, UserDaoImpl.daoReturnTypeConverters())
    return _daoReturnTypeConvertersMap
  }

  /**
   * Deletes the rows of every table that the open delegate creates.
   */
  public override suspend fun clearAllTables() {
    // The spread operator turns the delegate's TABLES list into the vararg of table names. A table
    // missing from TABLES is not emptied by this call, whatever the tracker list above contains.
    // The call suspends, so it must run from a coroutine.
    performClear(this, false, *CacheDatabaseOpenDelegate.TABLES.toTypedArray())
  }

  /**
   * The empty set means no AutoMigrationSpec class has to be supplied for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    return mutableSetOf()
  }

  /**
   * Ignores the specs it is given and returns an empty list, so this class contributes no
   * automatic migration step between schema versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    return mutableListOf()
  }

  /**
   * Reading any of these properties forces its lazy field. The first read on any thread constructs
   * the DAO, and every later read returns that instance for as long as this database object is in
   * use.
   */
  public override val accountDao: AccountDao
    get() = _accountDao.value

  public override val shipmentDao: ShipmentDao
    get() = _shipmentDao.value

  public override val buyerDao: BuyerDao
    get() = _buyerDao.value

  public override val carrierDao: CarrierDao
    get() = _carrierDao.value

  public override val categoryDao: CategoryDao
    get() = _categoryDao.value

  public override val commodityDao: CommodityDao
    get() = _commodityDao.value

  public override val customerDao: CustomerDao
    get() = _customerDao.value

  public override val deviceStationBindingDao: DeviceStationBindingDao
    get() = _deviceStationBindingDao.value

  public override val itemDao: ItemDao
    get() = _itemDao.value

  public override val locationDao: LocationDao
    get() = _locationDao.value

  public override val packageDao: PackageDao
    get() = _packageDao.value

  public override val paymentDao: PaymentDao
    get() = _paymentDao.value

  public override val pictureDao: PictureDao
    get() = _pictureDao.value

  public override val priceListItemDao: PriceListItemDao
    get() = _priceListItemDao.value

  public override val priceListDao: PriceListDao
    get() = _priceListDao.value

  public override val priceTierDao: PriceTierDao
    get() = _priceTierDao.value

  public override val priceVariableDao: PriceVariableDao
    get() = _priceVariableDao.value

  public override val quickWordDao: QuickWordDao
    get() = _quickWordDao.value

  public override val reconciliationDao: ReconciliationDao
    get() = _reconciliationDao.value

  public override val syncDao: SyncDao
    get() = _syncDao.value

  public override val ticketDao: TicketDao
    get() = _ticketDao.value

  public override val ticketAuditDao: TicketAuditDao
    get() = _ticketAuditDao.value

  public override val tillCountDao: TillCountDao
    get() = _tillCountDao.value

  public override val tillMovementDao: TillMovementDao
    get() = _tillMovementDao.value

  public override val tillSessionDao: TillSessionDao
    get() = _tillSessionDao.value

  public override val tillStationDao: TillStationDao
    get() = _tillStationDao.value

  public override val userDao: UserDao
    get() = _userDao.value

  /**
   * Each factory calls the implementation's constructor with the database passed in, which the
   * lazy blocks above always give as this. The return type is the Impl class, which the Lazy
   * field's declared interface type then widens.
   */
  private fun createAccountDao(_db: CacheDatabase_Impl): AccountDaoImpl = AccountDaoImpl(_db)

  private fun createShipmentDao(_db: CacheDatabase_Impl): ShipmentDaoImpl = ShipmentDaoImpl(_db)

  private fun createBuyerDao(_db: CacheDatabase_Impl): BuyerDaoImpl = BuyerDaoImpl(_db)

  private fun createCarrierDao(_db: CacheDatabase_Impl): CarrierDaoImpl = CarrierDaoImpl(_db)

  private fun createCategoryDao(_db: CacheDatabase_Impl): CategoryDaoImpl = CategoryDaoImpl(_db)

  private fun createCommodityDao(_db: CacheDatabase_Impl): CommodityDaoImpl =
      CommodityDaoImpl(_db)

  private fun createCustomerDao(_db: CacheDatabase_Impl): CustomerDaoImpl = CustomerDaoImpl(_db)

  private
      fun createDeviceStationBindingDao(_db: CacheDatabase_Impl): DeviceStationBindingDaoImpl =
      DeviceStationBindingDaoImpl(_db)

  private fun createItemDao(_db: CacheDatabase_Impl): ItemDaoImpl = ItemDaoImpl(_db)

  private fun createLocationDao(_db: CacheDatabase_Impl): LocationDaoImpl = LocationDaoImpl(_db)

  private fun createPackageDao(_db: CacheDatabase_Impl): PackageDaoImpl = PackageDaoImpl(_db)

  private fun createPaymentDao(_db: CacheDatabase_Impl): PaymentDaoImpl = PaymentDaoImpl(_db)

  private fun createPictureDao(_db: CacheDatabase_Impl): PictureDaoImpl = PictureDaoImpl(_db)

  private fun createPriceListItemDao(_db: CacheDatabase_Impl): PriceListItemDaoImpl =
      PriceListItemDaoImpl(_db)

  private fun createPriceListDao(_db: CacheDatabase_Impl): PriceListDaoImpl = PriceListDaoImpl(_db)

  private fun createPriceTierDao(_db: CacheDatabase_Impl): PriceTierDaoImpl = PriceTierDaoImpl(_db)

  private fun createPriceVariableDao(_db: CacheDatabase_Impl): PriceVariableDaoImpl =
      PriceVariableDaoImpl(_db)

  private fun createQuickWordDao(_db: CacheDatabase_Impl): QuickWordDaoImpl =
      QuickWordDaoImpl(_db)

  private
      fun createReconciliationDao(_db: CacheDatabase_Impl): ReconciliationDaoImpl =
      ReconciliationDaoImpl(_db)

  private fun createSyncDao(_db: CacheDatabase_Impl): SyncDaoImpl = SyncDaoImpl(_db)

  private fun createTicketDao(_db: CacheDatabase_Impl): TicketDaoImpl = TicketDaoImpl(_db)

  private
      fun createTicketAuditDao(_db: CacheDatabase_Impl): TicketAuditDaoImpl =
      TicketAuditDaoImpl(_db)

  private fun createTillCountDao(_db: CacheDatabase_Impl): TillCountDaoImpl =
      TillCountDaoImpl(_db)

  private
      fun createTillMovementDao(_db: CacheDatabase_Impl): TillMovementDaoImpl =
      TillMovementDaoImpl(_db)

  private
      fun createTillSessionDao(_db: CacheDatabase_Impl): TillSessionDaoImpl =
      TillSessionDaoImpl(_db)

  private fun createTillStationDao(_db: CacheDatabase_Impl): TillStationDaoImpl =
      TillStationDaoImpl(_db)

  /**
   * Built like the others. The factory takes the database as a parameter instead of reading this,
   * but its only caller, the lazy block, passes this.
   */
  private fun createUserDao(_db: CacheDatabase_Impl): UserDaoImpl = UserDaoImpl(_db)

  /**
   * Internal visibility limits callers to this module, while the database itself stays the only
   * owner of the tracker state.
   */
  internal companion object {
    // Gives the open delegate access to the protected invalidation tracker setup.
    public suspend fun initInvalidationTracker(_db: CacheDatabase_Impl, connection: SQLiteConnection) {
        // Passes the delegate's connection through unchanged, so the tracker setup runs on the
        // connection the delegate is already using.
        _db.internalInitInvalidationTracker(connection)
    }
  }
}
