/*
 * Exposes whether the auth session is authenticated as a StateFlow that collects eagerly in the
 * injected scope.
 */
package com.sydelio.data.repository

import com.sydelio.data.auth.AuthManager
import com.sydelio.domain.SignedInSource
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Inject
public class SessionMonitor(
    authManager: AuthManager,
    scope: CoroutineScope,
) : SignedInSource {
    /**
     * The initial value reads the status flow's current value, so the flag is right before the
     * first collected emission.
     */
    override val signedIn: StateFlow<Boolean> =
        authManager.sessionStatus()
            .map { it is SessionStatus.Authenticated }
            .stateIn(scope, SharingStarted.Eagerly, authManager.sessionStatus().value is SessionStatus.Authenticated)
}
