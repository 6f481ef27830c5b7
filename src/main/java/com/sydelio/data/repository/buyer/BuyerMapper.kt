/*
 * Converts buyer data between its network, save-form, cache and domain shapes. Both toEntity
 * overloads fold the flat address fields of their input into one nested Address, and toModel
 * passes that Address through unchanged.
 */
package com.sydelio.data.repository.buyer

import com.sydelio.core.model.Address
import com.sydelio.core.model.Buyer
import com.sydelio.core.model.BuyerSave
import com.sydelio.data.database.cache.model.BuyerEntity
import com.sydelio.data.network.model.BuyerDTO

/**
 * Used on the fetch path, where each DTO in a remote page becomes a cache row before it is saved.
 */
fun toEntity(dto: BuyerDTO) = BuyerEntity(
    id = dto.id,
    accountId = dto.accountId,
    accountNumber = dto.accountNumber,
    taxId = dto.taxId,
    name = dto.name,
    address = Address(
        address1 = dto.address1,
        address2 = dto.address2,
        town = dto.town,
        region = dto.region,
        postcode = dto.postcode,
        country = dto.country
    ),
    phoneNumber = dto.phoneNumber,
    email = dto.email
)

/**
 * Same field mapping as the DTO overload, so a locally saved buyer and a fetched one yield rows of
 * the same shape.
 */
fun toEntity(save: BuyerSave) = BuyerEntity(
    id = save.id,
    accountId = save.accountId,
    accountNumber = save.accountNumber,
    taxId = save.taxId,
    name = save.name,
    address = Address(
        address1 = save.address1,
        address2 = save.address2,
        town = save.town,
        region = save.region,
        postcode = save.postcode,
        country = save.country
    ),
    phoneNumber = save.phoneNumber,
    email = save.email
)

/**
 * accountId is the only entity field not carried into the returned Buyer.
 */
fun toModel(entity: BuyerEntity) = Buyer(
    id = entity.id,
    name = entity.name,
    accountNumber = entity.accountNumber,
    taxId = entity.taxId,
    phoneNumber = entity.phoneNumber,
    email = entity.email,
    address = entity.address
)
