/*
 * Turns a payload flow into a flow of failure flags by wrapping each collector in a
 * StatusCollector with the shared error handler.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusFlow(
    private val source: Flow<RealtimeSystemPayload>,
    private val errorHandler: (String) -> Unit,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(StatusCollector(collector, errorHandler))
    }
}
