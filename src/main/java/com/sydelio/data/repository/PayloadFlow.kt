/*
 * Wraps a payload flow so each collector receives only payloads whose extension is
 * postgres_changes.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PayloadFlow(
    private val upstream: Flow<RealtimeSystemPayload>,
) : Flow<RealtimeSystemPayload> {
    override suspend fun collect(collector: FlowCollector<RealtimeSystemPayload>) {
        // Nothing is filtered until collect is called.
        upstream.collect(PostgresChangesCollector(collector))
    }
}
