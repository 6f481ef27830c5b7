/*
 * Presents a flow of cached shipment records as a flow of domain shipments, converting each record
 * as it arrives.
 */
package com.sydelio.data.repository.shipmentflow

import com.sydelio.core.model.Shipment
import com.sydelio.data.database.cache.model.ShipmentWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShipmentFlow(private val upstream: Flow<ShipmentWithDetails>): Flow<Shipment> {
    override suspend fun collect(collector: FlowCollector<Shipment>) {
        // Nothing runs until collect is called, and each collection starts a fresh upstream
        // collection with a new ShipmentCollector.
        upstream.collect(ShipmentCollector(collector))
    }
}
