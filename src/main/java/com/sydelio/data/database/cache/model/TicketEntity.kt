package com.sydelio.data.database.cache.model

import com.sydelio.core.common.value.Money
import io.fluidsonic.currency.CurrencyCode
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A row of the `ticket` table; related records are kept as ids.
 */
data class TicketEntity(
    val id: Uuid,
    val accountId: Uuid,
    val locationId: Uuid?,
    val serialNumber: Long?,
    val tentativeSerialNumber: Long?,
    val currencyCode: CurrencyCode,
    val status: String,
    val description: String?,
    val vendorId: Uuid?,
    val driverId: Uuid?,
    val vehicleId: Uuid?,
    val priceListId: Uuid?,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val activeDeviceId: String?,
)

/**
 * A ticket with its related rows: its items, the customer of its driverId ([address]) and of its
 * vendorId ([secondAddress]), its vehicle, price list and pictures. A missing row is null.
 */
data class TicketBundle(
    val ticket: TicketEntity,
    val items: List<ItemEntity>,
    val address: AddressEntity?,
    val secondAddress: AddressEntity?,
    val vehicle: VehicleEntity?,
    val priceList: PriceListEntity?,
    val pictures: List<PictureEntity>,
)

/** A row of the `item` table. */
data class ItemEntity(
    val id: Uuid,
    val ticketId: Uuid,
    val order: Int,
    val description: String,
    val weight: Double,
    val total: Money,
)

/** A row of the `vehicle` table. */
data class VehicleEntity(
    val id: Uuid,
    val plate: String,
    val description: String?,
)

/** A row of the `price_list` table. */
data class PriceListEntity(
    val id: Uuid,
    val name: String,
)
