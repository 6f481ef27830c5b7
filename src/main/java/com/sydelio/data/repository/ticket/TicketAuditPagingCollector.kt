package com.sydelio.data.repository.ticket

import androidx.paging.PagingData
import androidx.paging.map
import com.sydelio.core.model.TicketAudit
import com.sydelio.data.database.cache.model.TicketAuditEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each [PagingData] to [collector] with its items mapped from entities to [TicketAudit].
 */
class TicketAuditPagingCollector<T>(
    private val collector: FlowCollector<PagingData<TicketAudit>>,
) : FlowCollector<PagingData<TicketAuditEntity>> {
    /**
     * Each emission wraps the paging stream without collecting it.
     */
    override suspend fun emit(value: PagingData<TicketAuditEntity>) {
        // The mapping is applied to each item lazily as pages load.
        val mapped = value.map { it.entityToAudit() }
        collector.emit(mapped)
    }
}
