package com.sydelio.data.repository.shipmentflow

import com.sydelio.core.model.Shipment
import com.sydelio.data.database.cache.model.ShipmentWithDetails
import kotlinx.coroutines.flow.FlowCollector

class ShipmentCollector(
    private val downstream: FlowCollector<Shipment>,
): FlowCollector<ShipmentWithDetails> {
    override suspend fun emit(value: ShipmentWithDetails) {
        // Suspends until downstream accepts the value, so records pass through one at a time and
        // in upstream order.
        downstream.emit(value.toDomain())
    }
}
