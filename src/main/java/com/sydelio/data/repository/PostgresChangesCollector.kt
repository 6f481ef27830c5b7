/*
 * Forwards a payload downstream only when its extension is exactly postgres_changes and drops
 * every other payload.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlinx.coroutines.flow.FlowCollector

class PostgresChangesCollector(
    private val downstream: FlowCollector<RealtimeSystemPayload>,
) : FlowCollector<RealtimeSystemPayload> {
    override suspend fun emit(value: RealtimeSystemPayload) {
        if (value.extension == "postgres_changes") downstream.emit(value)
    }
}
