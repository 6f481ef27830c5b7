/*
 * Builds one client with auth, database and storage; RemoteSession uses Postgrest and
 * PictureRemote uses Storage.
 */
package com.sydelio.data.network.supabase

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage

/**
 * The client for the Supabase project at [url] (env SUPABASE_URL) with its key (SUPABASE_KEY). The
 * session lives in memory, so each start of the program signs in anew.
 */
fun createSupabase(url: String, key: String): SupabaseClient =
    createSupabaseClient(url, key) {
        install(Auth) {
            sessionManager = MemorySessionManager()
            // The PKCE code verifier is also held only in memory, so a sign-in flow must finish
            // within one run.
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Storage)
    }
