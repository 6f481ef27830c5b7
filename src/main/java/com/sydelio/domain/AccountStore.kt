/*
 * Declares the account operations the screens use: a flow that follows the stored account, a
 * one-shot load with an ApiResult outcome, and a save of every editable field.
 */
package com.sydelio.domain

import com.sydelio.core.common.value.Money
import com.sydelio.core.model.Account
import com.sydelio.core.model.Address
import com.sydelio.core.model.ApiResult
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Reads and saves the signed-in user's account.
 */
interface AccountStore {
    fun observeAccount(uuid: Uuid): Flow<Account?>

    suspend fun getAccount(uuid: Uuid): ApiResult<Account>

    /**
     * uuid and id are both Uuid. AccountScreen passes the user id as uuid and the account id as
     * id, so swapping them would still compile.
     */
    suspend fun updateAccount(
        uuid: Uuid,
        id: Uuid,
        firstName: String,
        lastName: String,
        email: String,
        address: Address,
        balance: Money,
        taxNumber: String,
        companyName: String,
        phone: String,
        discount: Int?,
        marketingOptIn: Boolean,
        notificationsEnabled: Boolean,
    ): ApiResult<Unit>
}
