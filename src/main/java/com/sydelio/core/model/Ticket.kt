/*
 * Models a ticket with its related rows already resolved: items, vendor and subject customers,
 * vehicle, price list and signature pictures. Its shown number falls back from the serial number
 * to the tentative one.
 */
package com.sydelio.core.model

import com.sydelio.core.common.value.Money
import io.fluidsonic.currency.CurrencyCode
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A scrap-yard ticket: what was weighed in, for whom, and its signatures.
 */
data class Ticket(
    val id: Uuid,
    val locationId: Uuid?,
    val serialNumber: Long?,
    val tentativeNumber: Long?,
    val items: List<TicketItem>,
    val currencyCode: CurrencyCode,
    val status: String,
    val description: String?,
    val subject: Customer?,
    val vehicle: Vehicle?,
    val vendor: Customer?,
    val priceList: PriceList?,
    val orderSignature: Picture?,
    val customerSignature: Picture?,
    val fingerprint: Picture?,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val activeDeviceId: String?,
)

/** The number shown for a ticket: its serial number, else its tentative one. */
val Ticket.number: Long? get() = serialNumber ?: tentativeNumber

/** One line of a ticket, placed by [order]. */
data class TicketItem(
    val id: Uuid,
    val order: Int,
    val description: String,
    val weight: Double,
    val total: Money,
)

/**
 * A ticket's vehicle; only its description may be null.
 */
data class Vehicle(
    val id: Uuid,
    val plate: String,
    val description: String?,
)

/**
 * The price list that a ticket or customer refers to by id.
 */
data class PriceList(
    val id: Uuid,
    val name: String,
)
