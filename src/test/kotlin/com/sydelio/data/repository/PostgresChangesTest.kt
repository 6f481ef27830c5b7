/*
 * Unit-tests the realtime subscription helpers without a server. describeFailure and
 * extractTableName turn a refusal message into text. observeStatus combines a channel status flow
 * and system payloads into a subscribed flag. subscribe wires a listener, an error handler and a
 * removal callback together. The unconfined dispatcher delivers each emission to collectors before
 * the next line runs, so lists can be checked right after an emit.
 */
package com.sydelio.data.repository

import io.github.jan.supabase.realtime.RealtimeChannel.Status
import io.github.jan.supabase.realtime.RealtimeSystemPayload
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class PostgresChangesTest {
    /**
     * A refusal message whose trailing "table: ticket" is the part describeFailure reports.
     */
    private val refusal = "Unable to subscribe to changes with given parameters. table: ticket"

    /**
     * Builds a system payload carrying the refusal as its message. The extension defaults to
     * postgres_changes, the only extension the status logic reacts to.
     */
    private fun payload(status: String, extension: String = "postgres_changes") =
        RealtimeSystemPayload(extension, status, refusal)

    @Test
    fun `describeFailure names the refused table, unknown, or passes the message on`() {
        assertEquals("Realtime refused the postgres_changes subscription for table ticket", describeFailure(refusal))
        // A refusal without a table part gives "unknown". A message that is no refusal gives null,
        // and describeFailure then uses the generic error prefix.
        assertEquals("unknown", extractTableName("Unable to subscribe to changes"))
        assertNull(extractTableName("socket closed"))
        assertEquals("Realtime postgres_changes error: socket closed", describeFailure("socket closed"))
    }

    @Test
    fun `observeStatus is true while subscribed and no postgres_changes payload failed`() =
        runTest(UnconfinedTestDispatcher()) {
            val status = MutableStateFlow(Status.SUBSCRIBING)
            val payloads = MutableSharedFlow<RealtimeSystemPayload>()
            val errors = mutableListOf<String>()
            val seen = mutableListOf<Boolean>()
            // With the unconfined dispatcher the collector starts at once and records false for
            // SUBSCRIBING. backgroundScope cancels it when the test ends.
            backgroundScope.launch { observeStatus(status, payloads, errors::add).collect(seen::add) }

            status.value = Status.SUBSCRIBED
            // An error from the presence extension is ignored: no new value and no error reported.
            payloads.emit(payload("error", extension = "presence"))
            assertEquals(listOf(false, true), seen)
            assertEquals(emptyList(), errors)

            // A postgres_changes error flips the flag to false and reports its message. A later ok
            // payload restores true while the status stays SUBSCRIBED.
            payloads.emit(payload("error"))
            payloads.emit(payload("ok"))
            assertEquals(listOf(false, true, false, true), seen)
            assertEquals(listOf(refusal), errors)
        }

    @Test
    fun `subscribe keeps a payload sent before collection and cancelling removes the subscription`() =
        runTest(UnconfinedTestDispatcher()) {
            var removed = false
            val errors = mutableListOf<String>()
            val seen = mutableListOf<Boolean>()
            // The listener is called with an error payload before addSubscription returns, so this
            // checks that such an early payload still reaches both callbacks. The returned lambda
            // is the removal callback.
            val job = subscribe(
                scope = this,
                statusFlow = MutableStateFlow(Status.SUBSCRIBED),
                addSubscription = { listener ->
                    listener(payload("error"))
                    val remove = { removed = true }
                    remove
                },
                errorHandler = errors::add,
                onSubscriptionStatusChanged = seen::add,
                context = EmptyCoroutineContext,
            )
            // The early error reached both the status callback and the error handler.
            assertEquals(false, seen.last())
            assertEquals(listOf(refusal), errors)

            // Cancelling the returned job must call the removal lambda. join waits for that
            // cleanup before the check.
            job.cancel()
            job.join()
            assertTrue(removed)
        }
}
