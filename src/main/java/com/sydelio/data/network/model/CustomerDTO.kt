package com.sydelio.data.network.model

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the server's `customer` table.
 */
@Serializable
data class CustomerDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: Uuid,
    @SerialName("family_name") val familyName: String,
    @SerialName("given_names") val givenNames: String,
    @SerialName("license_number") val licenseNumber: String?,
    val address1: String,
    val address2: String?,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
    @SerialName("phone_number") val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    @SerialName("price_list_id") val priceListId: Uuid?,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("date_of_birth") val dateOfBirth: LocalDate?,
    @SerialName("license_exp_date") val licenseExpDate: LocalDate?,
    @SerialName("company_name") val companyName: String?,
    @SerialName("account_number") val accountNumber: String?,
    @SerialName("tax_id") val taxId: String?,
)
