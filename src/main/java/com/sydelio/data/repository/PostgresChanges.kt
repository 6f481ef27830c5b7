/*
 * Reduces a channel's status flow and its system payloads to one boolean that is true only while
 * subscribed with no reported failure. subscribe buffers payloads from a registered listener into
 * an unbounded channel, then launches a coroutine that feeds them through observeStatus and
 * removes the listener when it ends. extractTableName and describeFailure build readable text from
 * a failure message.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

private val tablePattern = Regex("""table: (\w+)""")

fun extractTableName(message: String): String? {
    if (!message.contains("Unable to subscribe to changes")) return null
    // Example: a message with that prefix and "table: orders" gives orders, one with the prefix
    // but no table part gives unknown, and any other message gives null.
    return tablePattern.find(message)?.groupValues?.get(1) ?: "unknown"
}

fun describeFailure(message: String): String {
    val table = extractTableName(message)
    return if (table != null) {
        "Realtime refused the postgres_changes subscription for table $table"
    } else {
        "Realtime postgres_changes error: $message"
    }
}

// Emits true while the channel is subscribed and no postgres_changes system payload has reported a failure.
fun observeStatus(
    statusFlow: Flow<RealtimeChannel.Status>,
    payloadFlow: Flow<RealtimeSystemPayload>,
    errorHandler: (String) -> Unit,
): Flow<Boolean> {
    // The initial false lets combine emit on the first status, and a later ok payload clears an
    // earlier failure.
    val failureFlow = StatusFlow(PayloadFlow(payloadFlow), errorHandler).onStart { emit(false) }
    return combine(statusFlow, failureFlow) { status, hasFailed ->
        status == RealtimeChannel.Status.SUBSCRIBED && !hasFailed
    }.distinctUntilChanged()
}

fun subscribe(
    scope: CoroutineScope,
    statusFlow: Flow<RealtimeChannel.Status>,
    addSubscription: ((RealtimeSystemPayload) -> Unit) -> () -> Unit,
    errorHandler: (String) -> Unit,
    onSubscriptionStatusChanged: (Boolean) -> Unit,
    context: CoroutineContext,
): Job {
    // Unlimited capacity keeps trySend from failing for lack of space, so payloads that arrive
    // before collection starts are kept.
    val bufferedPayloads = Channel<RealtimeSystemPayload>(Channel.UNLIMITED)
    val removeSubscription = addSubscription { bufferedPayloads.trySend(it) }

    // ATOMIC start makes the body run even if the job is cancelled first, so the finally block
    // always removes the listener.
    return scope.launch(context, CoroutineStart.ATOMIC) {
        try {
            observeStatus(
                statusFlow = statusFlow,
                payloadFlow = bufferedPayloads.receiveAsFlow(),
                errorHandler = errorHandler,
            ).collect { onSubscriptionStatusChanged(it) }
        } finally {
            removeSubscription()
        }
    }
}
