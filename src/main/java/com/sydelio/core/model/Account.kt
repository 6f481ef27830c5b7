package com.sydelio.core.model

import com.sydelio.core.common.value.Money
import kotlin.uuid.Uuid

/** The ids that accounts are known by. */
typealias AccountId = Uuid

/**
 * The yard's account: its owner, address, balance and settings.
 */
data class Account(
    val id: AccountId,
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
