/*
 * Models a customer in two shapes. Customer is the read form, with a nested Address and optional
 * license pictures. CustomerSave is the form's save shape: it carries the owning account id and
 * flattens the address into the same six fields.
 */
package com.sydelio.core.model

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/** The ids that customers are known by. */
typealias CustomerId = Uuid

/**
 * Id, names, address, banned and createdAt are always set; license, contact, company, price list
 * and date fields may be null.
 */
data class Customer(
    val id: CustomerId,
    val familyName: String,
    val givenNames: String,
    val licenseNumber: String?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val licenseFront: Picture?,
    val licenseBack: Picture?,
    val licenseExpDate: LocalDate?,
    val dateOfBirth: LocalDate?,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    val priceListId: Uuid?,
    val createdAt: Instant,
)

/** The customer's given names, then family name. */
val Customer.fullName: String get() = "$givenNames $familyName"

/** A customer as a form saves it, with the address in flat fields. */
data class CustomerSave(
    val id: CustomerId,
    val accountId: Uuid,
    val familyName: String,
    val givenNames: String,
    val licenseNumber: String?,
    val address1: String,
    val address2: String?,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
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
