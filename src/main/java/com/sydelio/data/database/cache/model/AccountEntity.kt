package com.sydelio.data.database.cache.model

import com.sydelio.core.common.value.Money
import com.sydelio.core.model.Address
import kotlin.uuid.Uuid

/**
 * A row of the `account` table; the address is embedded as its six columns.
 */
data class AccountEntity(
    val id: Uuid,
    val firstName: String,
    val lastName: String,
    val email: String,
    val address: Address,
    val balance: Money,
    val taxNumber: String,
    val companyName: String,
    val phone: String,
    val discount: Int?,
    val marketingOptIn: Boolean,
    val notificationsEnabled: Boolean,
)
