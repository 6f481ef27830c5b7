/*
 * Wraps Supabase Auth for e-mail sign-in. signIn runs inside call, which gives back an ApiResult,
 * while signOut calls Auth directly. The user and account ids are read from the current user and
 * parsed from its strings, so both are null while no one is signed in.
 */
package com.sydelio.data.auth

import com.sydelio.core.model.ApiResult
import com.sydelio.data.network.supabase.call
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.jsonPrimitive

/**
 * Signs the user in and out with e-mail and password through Supabase Auth.
 */
class AuthManager(private val client: SupabaseClient) {
    /**
     * It is a StateFlow, so a new collector gets the current status at once and then each change.
     */
    fun sessionStatus(): StateFlow<SessionStatus> = client.auth.sessionStatus

    suspend fun signIn(email: String, password: String): ApiResult<Unit> = call {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /**
     * Unlike signIn, this is not wrapped by call, so whatever Auth's signOut throws reaches the
     * caller.
     */
    suspend fun signOut() {
        client.auth.signOut()
    }

    /** The signed-in user's id, or null while signed out. */
    fun userId(): Uuid? = client.auth.currentUserOrNull()?.id?.let(Uuid::parse)

    /** The account of the signed-in user, from its app metadata's `account_id`. */
    fun accountId(): Uuid? =
        client.auth.currentUserOrNull()?.appMetadata?.get("account_id")?.jsonPrimitive?.content?.let(Uuid::parse)
}
