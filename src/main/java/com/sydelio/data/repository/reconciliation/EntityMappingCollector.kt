/*
 * Converts each value from the upstream flow into a ReconciliationItem for the downstream
 * collector, passing null through unchanged so an absent row still emits null.
 */
package com.sydelio.data.repository.reconciliation

import com.sydelio.core.model.ReconciliationItem
import com.sydelio.data.database.cache.model.ReconciliationEntity
import kotlinx.coroutines.flow.FlowCollector

class EntityMappingCollector<T>(
    private val downstream: FlowCollector<ReconciliationItem?>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val entity = value as ReconciliationEntity?
        val item = entity?.let { ReconciliationItemMapper.toItem(it) }
        downstream.emit(item)
    }
}
