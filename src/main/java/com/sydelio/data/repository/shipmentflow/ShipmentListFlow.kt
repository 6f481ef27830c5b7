/*
 * List version of ShipmentFlow: it turns a flow of cached record lists into a flow of domain
 * shipment lists.
 */
package com.sydelio.data.repository.shipmentflow

import com.sydelio.core.model.Shipment
import com.sydelio.data.database.cache.model.ShipmentWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShipmentListFlow(private val upstream: Flow<List<ShipmentWithDetails>>): Flow<List<Shipment>> {
    override suspend fun collect(collector: FlowCollector<List<Shipment>>) {
        // Each collection starts a new upstream collection, and each upstream list yields one
        // downstream list of the same size.
        upstream.collect(ShipmentListCollector(collector))
    }
}
