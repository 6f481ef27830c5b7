package com.sydelio.data.network.model

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the server's `ticket` table; [currency] is its ISO 4217 code.
 */
@Serializable
data class TicketDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: Uuid,
    @SerialName("location_id") val locationId: Uuid?,
    @SerialName("serial_number") val serialNumber: Long?,
    @SerialName("tentative_serial_number") val tentativeSerialNumber: Long?,
    val currency: String,
    val status: String,
    val description: String?,
    @SerialName("vendor_id") val vendorId: Uuid?,
    @SerialName("driver_id") val driverId: Uuid?,
    @SerialName("vehicle_id") val vehicleId: Uuid?,
    @SerialName("price_list_id") val priceListId: Uuid?,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("active_device_id") val activeDeviceId: String?,
)
