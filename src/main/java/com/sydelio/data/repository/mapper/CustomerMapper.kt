/*
 * Converts customer data between the save model, the network DTO, the cache entity and the domain
 * Customer. Both toEntity overloads copy fields one to one and fold six flat address fields into a
 * single Address value. As a result, a local save and a server record produce the same entity
 * shape. toCustomer reads from a cache row that pairs a customer entity with its pictures, and it
 * picks the license images by label. The functions share no state and can be called in any order.
 */
package com.sydelio.data.repository.mapper

import com.sydelio.core.model.Address
import com.sydelio.core.model.Customer
import com.sydelio.core.model.CustomerSave
import com.sydelio.core.model.LicensePictureLabel
import com.sydelio.data.database.cache.model.AddressEntity
import com.sydelio.data.database.cache.model.CustomerEntity
import com.sydelio.data.network.model.CustomerDTO
import com.sydelio.data.repository.picture.toPicture

/**
 * Builds a cache entity from a locally made save. The fields address1 through country become one
 * nested Address, and every other field passes through unchanged.
 */
fun toEntity(save: CustomerSave): CustomerEntity =
    with(save) {
        CustomerEntity(
            id = id,
            accountId = accountId,
            familyName = familyName,
            givenNames = givenNames,
            licenseNumber = licenseNumber,
            address =
                Address(
                    address1 = address1,
                    address2 = address2,
                    town = town,
                    region = region,
                    postcode = postcode,
                    country = country,
                ),
            phoneNumber = phoneNumber,
            email = email,
            banned = banned,
            priceListId = priceListId,
            createdAt = createdAt,
            dateOfBirth = dateOfBirth,
            licenseExpDate = licenseExpDate,
            companyName = companyName,
            accountNumber = accountNumber,
            taxId = taxId,
        )
    }

/**
 * Mirrors the save overload field for field, so a customer fetched from the server and one saved
 * locally yield identical entities.
 */
fun toEntity(dto: CustomerDTO): CustomerEntity =
    with(dto) {
        CustomerEntity(
            id = id,
            accountId = accountId,
            familyName = familyName,
            givenNames = givenNames,
            licenseNumber = licenseNumber,
            address =
                Address(
                    address1 = address1,
                    address2 = address2,
                    town = town,
                    region = region,
                    postcode = postcode,
                    country = country,
                ),
            phoneNumber = phoneNumber,
            email = email,
            banned = banned,
            priceListId = priceListId,
            createdAt = createdAt,
            dateOfBirth = dateOfBirth,
            licenseExpDate = licenseExpDate,
            companyName = companyName,
            accountNumber = accountNumber,
            taxId = taxId,
        )
    }

/**
 * Takes the customer fields from the embedded customer entity, and accountId is not passed on.
 * Each license side uses the first picture whose label equals that side's label value. With two
 * front pictures, the earlier one in the list wins, and with none the side is null.
 */
fun AddressEntity.toCustomer(): Customer =
    Customer(
        id = customer.id,
        familyName = customer.familyName,
        givenNames = customer.givenNames,
        licenseNumber = customer.licenseNumber,
        companyName = customer.companyName,
        accountNumber = customer.accountNumber,
        taxId = customer.taxId,
        licenseFront =
            pictures
                .firstOrNull { it.label == LicensePictureLabel.Front.value }
                ?.toPicture(),
        licenseBack =
            pictures
                .firstOrNull { it.label == LicensePictureLabel.Back.value }
                ?.toPicture(),
        licenseExpDate = customer.licenseExpDate,
        dateOfBirth = customer.dateOfBirth,
        address = customer.address,
        phoneNumber = customer.phoneNumber,
        email = customer.email,
        banned = customer.banned,
        priceListId = customer.priceListId,
        createdAt = customer.createdAt,
    )
