package com.sydelio.data.database.cache.model

import com.sydelio.core.model.Address
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * A row of the `customer` table; the address is embedded as its six columns.
 */
data class CustomerEntity(
    val id: Uuid,
    val accountId: Uuid,
    val familyName: String,
    val givenNames: String,
    val licenseNumber: String?,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    val priceListId: Uuid?,
    val createdAt: Instant,
    val dateOfBirth: LocalDate?,
    val licenseExpDate: LocalDate?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
)

/** A customer with the pictures whose entity is that customer. */
data class AddressEntity(
    val customer: CustomerEntity,
    val pictures: List<PictureEntity>,
)
