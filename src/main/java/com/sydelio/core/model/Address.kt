package com.sydelio.core.model

/**
 * A postal address, as accounts and customers carry it.
 */
data class Address(
    val address1: String,
    val address2: String?,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
)
