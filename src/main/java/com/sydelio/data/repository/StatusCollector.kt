/*
 * Maps each payload to a failure flag for the downstream collector. Any status other than exactly
 * "ok" counts as a failure, and the error handler gets the message before the flag is emitted.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlinx.coroutines.flow.FlowCollector

class StatusCollector(
    private val downstream: FlowCollector<Boolean>,
    private val errorHandler: (String) -> Unit,
) : FlowCollector<RealtimeSystemPayload> {
    override suspend fun emit(value: RealtimeSystemPayload) {
        val failed = value.status != "ok"
        if (failed) errorHandler(value.message)

        downstream.emit(failed)
    }
}
