/*
 * Converts ticket audits between the network DTO, the cache entity and the domain model by copying
 * each field unchanged, and builds the summary view from a joined cache row. Network data becomes
 * an entity for the cache, entities become domain audits for readers, and domain audits become
 * entities again for writes.
 */
package com.sydelio.data.repository.ticket

import com.sydelio.core.model.TicketAudit
import com.sydelio.core.model.TicketAuditSummary
import com.sydelio.data.database.cache.model.TicketAuditEntity
import com.sydelio.data.database.cache.model.TicketAuditRow
import com.sydelio.data.network.model.TicketAuditDTO

/**
 * Copies all ten fields as they are, including the resolution fields.
 */
fun TicketAuditDTO.dtoToEntity(): TicketAuditEntity =
    TicketAuditEntity(
        id = id,
        accountId = accountId,
        ticketId = ticketId,
        reason = reason,
        note = note,
        resolved = resolved,
        resolvedBy = resolvedBy,
        resolvedAt = resolvedAt,
        createdBy = createdBy,
        createdAt = createdAt,
    )

fun TicketAuditEntity.entityToAudit(): TicketAudit =
    TicketAudit(
        id = id,
        accountId = accountId,
        ticketId = ticketId,
        reason = reason,
        note = note,
        resolved = resolved,
        resolvedBy = resolvedBy,
        resolvedAt = resolvedAt,
        createdBy = createdBy,
        createdAt = createdAt,
    )

fun TicketAudit.auditToEntity(): TicketAuditEntity =
    TicketAuditEntity(
        id = id,
        accountId = accountId,
        ticketId = ticketId,
        reason = reason,
        note = note,
        resolved = resolved,
        resolvedBy = resolvedBy,
        resolvedAt = resolvedAt,
        createdBy = createdBy,
        createdAt = createdAt,
    )

/**
 * Reuses entityToAudit for the nested audit, so summaries and plain reads map the entity the same
 * way.
 */
fun TicketAuditRow.rowToSummary(): TicketAuditSummary =
    TicketAuditSummary(
        audit = entity.entityToAudit(),
        ticketStatus = ticketStatus,
        openCount = openCount,
        resolvedCount = resolvedCount,
        lastUpdatedAt = lastUpdatedAt,
    )
