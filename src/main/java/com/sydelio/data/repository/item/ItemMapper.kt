/*
 * Turns a cached item row into the app's TicketItem, dropping ticketId, which the owning ticket
 * already supplies.
 */
package com.sydelio.data.repository.item

import com.sydelio.core.model.TicketItem
import com.sydelio.data.database.cache.model.ItemEntity

fun ItemEntity.toTicketItem(): TicketItem =
    TicketItem(id = id, order = order, description = description, weight = weight, total = total)
