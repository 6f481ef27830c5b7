package com.sydelio.data.repository.ticket

import com.sydelio.core.model.Ticket
import com.sydelio.data.database.cache.model.TicketBundle
import com.sydelio.data.database.cache.model.TicketEntity
import com.sydelio.data.network.model.TicketDTO
import com.sydelio.data.repository.mapper.toCustomer
import com.sydelio.data.repository.item.toTicketItem
import com.sydelio.data.repository.picture.toPicture
import com.sydelio.data.repository.pricelist.toPriceList
import com.sydelio.data.repository.vehicle.toVehicle
import io.fluidsonic.currency.CurrencyCode

/**
 * Items are sorted by their order field, so the order they are stored or loaded in does not
 * matter. Any missing related record (address, vehicle, price list) maps to null.
 */
fun TicketBundle.toTicket(): Ticket {
    // If several pictures share a label, only the first one in the list is used. A label
    // with no picture gives null.
    return Ticket(
        id = ticket.id,
        locationId = ticket.locationId,
        serialNumber = ticket.serialNumber,
        tentativeNumber = ticket.tentativeSerialNumber,
        items = items.map { it.toTicketItem() }.sortedBy { it.order },
        currencyCode = ticket.currencyCode,
        status = ticket.status,
        description = ticket.description,
        subject = address?.toCustomer(),
        vehicle = vehicle?.toVehicle(),
        vendor = secondAddress?.toCustomer(),
        priceList = priceList?.toPriceList(),
        // Pictures attached to the ticket are told apart by their label
        orderSignature = pictures.find { it.label == "1" }?.toPicture(),
        customerSignature = pictures.find { it.label == "customer_signature" }?.toPicture(),
        fingerprint = pictures.find { it.label == "fingerprint" }?.toPicture(),
        createdAt = ticket.createdAt,
        modifiedAt = ticket.modifiedAt,
        activeDeviceId = ticket.activeDeviceId,
    )
}

/**
 * Related records are kept only as ids here. The currency value is converted through CurrencyCode.parse before it
 * is stored as the code.
 */
fun TicketDTO.toTicketEntity(): TicketEntity {
    return TicketEntity(
        id = id,
        accountId = accountId,
        locationId = locationId,
        serialNumber = serialNumber,
        tentativeSerialNumber = tentativeSerialNumber,
        currencyCode = CurrencyCode.parse(currency),
        status = status,
        description = description,
        vendorId = vendorId,
        driverId = driverId,
        vehicleId = vehicleId,
        priceListId = priceListId,
        createdAt = createdAt,
        modifiedAt = modifiedAt,
        activeDeviceId = activeDeviceId,
    )
}
