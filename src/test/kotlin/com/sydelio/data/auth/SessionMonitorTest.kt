/*
 * Drives AuthManager against a freshly started SupabaseStandIn while SessionMonitor watches it. A
 * wrong password leaves the user signed out with no user id. The right one exposes the seeded user
 * and account ids. Signing out clears them again.
 */
package com.sydelio.data.auth

import com.sydelio.Seed
import com.sydelio.core.model.ApiResult
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.data.repository.SessionMonitor
import com.sydelio.startStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest

class SessionMonitorTest {
    @Test
    fun `signing in with the seed's password signs in, a wrong one does not, signing out ends it`() = runTest {
        val server = startStandIn()
        val auth = AuthManager(createSupabase(server.url, "anon-key"))
        // backgroundScope runs the monitor for the whole test and cancels it when runTest ends.
        val monitor = SessionMonitor(auth, backgroundScope)

        assertIs<ApiResult.OutcomeFailure>(auth.signIn(Seed.EMAIL, "not-the-password"))
        assertFalse(monitor.signedIn.value)
        assertNull(auth.userId())

        assertEquals(ApiResult.OutcomeSuccess(Unit), auth.signIn(Seed.EMAIL, Seed.PASSWORD))
        // Waits until signedIn becomes true rather than reading it once, so the check does not
        // depend on when the monitor sees the new session.
        monitor.signedIn.first { it }
        assertEquals(Seed.userId, auth.userId())
        assertEquals(Seed.accountId, auth.accountId())

        auth.signOut()
        // Likewise waits for the monitor to report the sign-out before checking that the account
        // id is gone.
        monitor.signedIn.first { !it }
        assertNull(auth.accountId())
        server.stop()
    }
}
