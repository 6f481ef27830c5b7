/*
 * Wraps a collector of domain shipment lists so it accepts lists of cached shipment records,
 * converting every element.
 */
package com.sydelio.data.repository.shipmentflow

import com.sydelio.core.model.Shipment
import com.sydelio.data.database.cache.model.ShipmentWithDetails
import kotlinx.coroutines.flow.FlowCollector

class ShipmentListCollector(
    private val downstream: FlowCollector<List<Shipment>>,
): FlowCollector<List<ShipmentWithDetails>> {
    override suspend fun emit(value: List<ShipmentWithDetails>) {
        // An empty list maps to an empty list and is still emitted downstream.
        val mapped = value.map { it.toDomain() }
        downstream.emit(mapped)
    }
}
