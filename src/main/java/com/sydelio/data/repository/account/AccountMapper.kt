/*
 * Converts an account between its server, cache and app forms: toEntity turns a fetched row into
 * the cache row, and toAccount turns a cache row into the app model. Every field passes through
 * unchanged; only the address changes shape.
 */
package com.sydelio.data.repository.account

import com.sydelio.core.model.Account
import com.sydelio.core.model.Address
import com.sydelio.data.database.cache.model.AccountEntity
import com.sydelio.data.network.model.AccountDTO

object AccountMapper {
    /**
     * A field-for-field copy, since the address is already grouped in the cache row.
     */
    fun toAccount(entity: AccountEntity): Account = with(entity) {
        Account(
            id = id,
            firstName = firstName,
            lastName = lastName,
            email = email,
            address = address,
            balance = balance,
            taxNumber = taxNumber,
            companyName = companyName,
            phone = phone,
            discount = discount,
            marketingOptIn = marketingOptIn,
            notificationsEnabled = notificationsEnabled,
        )
    }

    /** The flat address fields of the row are grouped into one Address. */
    fun toEntity(dto: AccountDTO): AccountEntity = with(dto) {
        // Address takes its fields by position, so address1, address2, town, region, postcode and
        // country must stay in its constructor's order.
        AccountEntity(
            id = id,
            firstName = firstName,
            lastName = lastName,
            email = email,
            address = Address(address1, address2, town, region, postcode, country),
            balance = balance,
            taxNumber = taxNumber,
            companyName = companyName,
            phone = phone,
            discount = discount,
            marketingOptIn = marketingOptIn,
            notificationsEnabled = notificationsEnabled,
        )
    }
}
