/*
 * Pairs the customer entities that were updated with the ids of customers that were deleted.
 */
package com.sydelio.data.repository.mapper

import com.sydelio.core.model.CustomerId
import com.sydelio.data.database.cache.model.CustomerEntity

internal class CustomerChanges(
    val updated: List<CustomerEntity>,
    val deleted: List<CustomerId>,
)
