/*
 * Exposes an account's tickets from the cache and fills the cache from the server, so observers
 * see fetched tickets only after refresh writes them.
 */
package com.sydelio.data.repository.ticket

import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Ticket
import com.sydelio.data.database.cache.dao.TicketDao
import com.sydelio.data.network.supabase.RemoteSession
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * An account's tickets: read from the cache, refreshed from the server.
 */
class TicketRepository(
    private val dao: TicketDao,
    private val network: RemoteSession,
) {
    fun observeTickets(accountId: Uuid): Flow<List<Ticket>> =
        dao.observeTicketBundles(accountId).map { bundles -> bundles.map { it.toTicket() } }

    /** Fetches the account's tickets and writes them into the cache. */
    suspend fun refresh(accountId: Uuid): ApiResult<Unit> =
        network.fetchTickets(accountId).map { tickets ->
            tickets.forEach { dao.upsertTicket(it.toTicketEntity()) }
        }
}
