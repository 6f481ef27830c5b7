/*
 * Converts shipments between three shapes. Cached records that carry related data become domain
 * Shipments, while save requests and network DTOs both become ShipmentEntity rows for storage. The
 * two entity mappings copy the same nine fields.
 */
package com.sydelio.data.repository.shipmentflow

import com.sydelio.core.model.Shipment
import com.sydelio.core.model.ShipmentSave
import com.sydelio.data.database.cache.model.ShipmentEntity
import com.sydelio.data.database.cache.model.ShipmentWithDetails
import com.sydelio.data.network.model.ShipmentDTO
import com.sydelio.data.repository.buyer.toModel
import com.sydelio.data.repository.carrier.toModel
import com.sydelio.data.repository.item.toModel

/**
 * Items, carrier and buyer come from the related records attached to the shipment row, and a
 * missing carrier or buyer gives null. This mapping does not pass on accountId or the carrier and
 * buyer ids.
 */
fun ShipmentWithDetails.toDomain(): Shipment = Shipment(
    id = shipment.id,
    createdAt = shipment.createdAt,
    items = items.map { it.toModel() },
    shippingDate = shipment.shippingDate,
    dueDate = shipment.dueDate,
    carrier = carrier?.toModel(),
    buyer = buyer?.toModel(),
    status = shipment.status,
    sealNo = shipment.sealNumber,
)

/**
 * Relations are stored only as carrierId and buyerId, and no item data is written here.
 */
fun ShipmentSave.toEntity(): ShipmentEntity = ShipmentEntity(
    id = id,
    accountId = accountId,
    createdAt = createdAt,
    shippingDate = shippingDate,
    dueDate = dueDate,
    carrierId = carrierId,
    buyerId = buyerId,
    status = status,
    sealNumber = sealNumber,
)

/**
 * Builds the entity the same way as ShipmentSave.toEntity, so network data and local saves are
 * stored in the same shape.
 */
fun ShipmentDTO.toEntity(): ShipmentEntity = ShipmentEntity(
    id = id,
    accountId = accountId,
    createdAt = createdAt,
    shippingDate = shippingDate,
    dueDate = dueDate,
    carrierId = carrierId,
    buyerId = buyerId,
    status = status,
    sealNumber = sealNumber,
)
