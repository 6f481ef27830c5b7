/*
 * Reads ticket audits from the DAO as domain models, and records or resolves them. Each write to
 * the DAO is followed by a matching change-log entry. Both writes run under NonCancellable, so
 * cancelling the caller does not interrupt the pair between the DAO write and the log append.
 */
package com.sydelio.data.repository.ticket

import com.sydelio.core.model.Change
import com.sydelio.core.model.TicketAudit
import com.sydelio.core.model.TicketAuditSummary
import com.sydelio.data.database.cache.dao.AuditDao
import com.sydelio.domain.ChangeLog
import com.sydelio.domain.TicketAuditUseCase
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Ticket-audit use case backed by the audit DAO and the change log.
 * Mutations run in NonCancellable.
 */
@Inject
class TicketAuditUseCaseImpl(
    private val auditDao: AuditDao,
    private val changeLog: ChangeLog,
) : TicketAuditUseCase {

    /**
     * Maps every list the DAO emits into summaries, so observers get a new list on each DAO
     * emission.
     */
    override fun observeAudits(ticketId: Uuid): Flow<List<TicketAuditSummary>> =
        auditDao.observeAudits(ticketId).map { rows -> rows.map { it.rowToSummary() } }

    override suspend fun getAudits(ticketId: Uuid): List<TicketAudit> =
        auditDao.getAudits(ticketId).map { it.entityToAudit() }

    /**
     * The create event carries no resolution fields, and the actor is passed separately from the
     * audit's createdBy.
     */
    override suspend fun record(audit: TicketAudit, actor: Uuid): Unit = withContext(NonCancellable) {
        auditDao.insert(audit.auditToEntity())
        changeLog.append(
            Change.CreateTicketAuditEvent(
                id = audit.id,
                accountId = audit.accountId,
                ticketId = audit.ticketId,
                reason = audit.reason,
                note = audit.note,
                createdAt = audit.createdAt,
                createdBy = audit.createdBy,
            ),
            actor = actor,
        )
    }

    override suspend fun resolve(auditId: Uuid, resolvedBy: Uuid): Unit = withContext(NonCancellable) {
        // Reads the clock once so the stored row and the logged event hold the same resolvedAt.
        val resolvedAt = Clock.System.now()
        auditDao.resolve(auditId, resolvedBy, resolvedAt)
        // The resolving user is also logged as the actor.
        changeLog.append(
            Change.ResolveTicketAuditEvent(
                id = auditId,
                resolvedBy = resolvedBy,
                resolvedAt = resolvedAt,
            ),
            actor = resolvedBy,
        )
    }
}
