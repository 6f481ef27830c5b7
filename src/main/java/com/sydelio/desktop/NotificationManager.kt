/*
 * Polls the server for an account's notifications while a user is signed in, and hands each new
 * one to a single listener. setListener starts the only polling job, which restarts on every
 * change of the signed-in state. The highest notification id handed out for each account is kept
 * in memory and sent with the next request.
 */
package com.sydelio.desktop

import com.sydelio.core.model.ApiResult
import com.sydelio.data.auth.AuthManager
import com.sydelio.data.network.model.NotificationDTO
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.domain.SignedInSource
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * While a user is signed in, asks the server every [interval] for the account's notifications
 * newer than the last one seen, and calls the listener once for each.
 */
class NotificationManager(
    private val auth: AuthManager,
    private val session: SignedInSource,
    private val remote: RemoteSession,
    private val scope: CoroutineScope,
    private val interval: Duration = 30.seconds,
) {
    private val lastSeen = mutableMapOf<Uuid, Long>()
    private var polling: Job? = null

    fun setListener(listener: (NotificationDTO) -> Unit) {
        // Cancelling the earlier job leaves one loop and one listener.
        polling?.cancel()
        polling = scope.launch {
            // When signedIn changes, collectLatest cancels the running loop at its delay and
            // starts again. While signed out, or with no account id, it just waits for the next
            // change.
            session.signedIn.collectLatest { signedIn ->
                val accountId = auth.accountId()
                while (signedIn && accountId != null) {
                    val result = remote.fetchNotifications(accountId, lastSeen[accountId] ?: 0)
                    (result as? ApiResult.OutcomeSuccess)?.data?.sortedBy { it.id }?.forEach {
                        lastSeen[accountId] = it.id
                        listener(it)
                    }
                    delay(interval)
                }
            }
        }
    }
}
