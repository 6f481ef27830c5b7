package com.sydelio.data.network.model

import com.sydelio.core.common.value.Money
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the server's `account` table.
 */
@Serializable
data class AccountDTO(
    val id: Uuid,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String,
    val address1: String,
    val address2: String?,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
    val balance: Money,
    @SerialName("tax_number") val taxNumber: String,
    @SerialName("company_name") val companyName: String,
    val phone: String,
    val discount: Int?,
    @SerialName("marketing_opt_in") val marketingOptIn: Boolean,
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean,
)

/**
 * The fields of an account that the app sends back; [modifiedAt] null leaves the stamp to the
 * server.
 */
@Serializable
data class AccountUpdateDTO(
    val id: Uuid,
    val address1: String,
    val address2: String?,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String,
    val balance: Money,
    @SerialName("tax_number") val taxNumber: String,
    @SerialName("company_name") val companyName: String,
    val phone: String,
    val discount: Int?,
    @SerialName("marketing_opt_in") val marketingOptIn: Boolean,
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean,
    @SerialName("modified_at") val modifiedAt: Instant?,
)
