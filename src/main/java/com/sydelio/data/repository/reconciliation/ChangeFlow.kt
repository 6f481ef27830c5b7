package com.sydelio.data.repository.reconciliation

import com.sydelio.core.model.ReconciliationItem
import com.sydelio.data.database.cache.model.ReconciliationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each cached reconciliation row to its model, or to null when there is none.
class ChangeFlow(
    private val upstream: Flow<ReconciliationEntity?>,
) : Flow<ReconciliationItem?> {

    /**
     * Every collect subscribes to upstream afresh and maps each row as it arrives.
     */
    override suspend fun collect(collector: FlowCollector<ReconciliationItem?>) {
        upstream.collect(EntityMappingCollector(collector))
    }
}
