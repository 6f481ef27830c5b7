/*
 * Runs NotificationManager against the server from startStandIn, with a 50 ms duration as its last
 * argument. Each notification id its listener receives is recorded in an unbounded channel.
 * Nothing arrives before sign-in, and the seeded row arrives once after it. A row appended to the
 * server's notification table also arrives exactly once, with no repeats.
 */
package com.sydelio.desktop

import com.sydelio.Seed
import com.sydelio.data.auth.AuthManager
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.data.repository.SessionMonitor
import com.sydelio.startStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalCoroutinesApi::class)
class NotificationManagerTest {
    @Test
    fun `the listener is called once for each new notification row of the signed-in account`(): Unit = runBlocking {
        val server = startStandIn()
        val client = createSupabase(server.url, "anon-key")
        val auth = AuthManager(client)
        val scope = CoroutineScope(Dispatchers.Default)
        val notifications = NotificationManager(auth, SessionMonitor(auth, scope), RemoteSession(client), scope, 50.milliseconds)
        val calls = Channel<Long>(Channel.UNLIMITED)
        notifications.setListener { calls.trySend(it.id) }

        // Waiting four times that 50 ms duration while signed out gives the manager time to
        // deliver anything it would fetch without an account.
        delay(200)
        assertTrue(calls.isEmpty)
        auth.signIn(Seed.EMAIL, Seed.PASSWORD)
        assertEquals(1L, withTimeout(5_000) { calls.receive() })

        server.tables.getValue("notification") += buildJsonObject {
            put("id", 2)
            put("account_id", Seed.accountId.toString())
            put("message", "Ticket 1002 was paid")
            put("created_at", "2026-12-02T15:00:00Z")
        }
        assertEquals(2L, withTimeout(5_000) { calls.receive() })
        // Six more spans of 50 ms without a call show that rows already delivered are not
        // delivered again.
        delay(300)
        assertTrue(calls.isEmpty)
        scope.cancel()
        server.stop()
    }
}
