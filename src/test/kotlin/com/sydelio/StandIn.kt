/*
 * Shared test fixtures. Seed holds the seeded user's identifiers and credentials. startStandIn
 * returns a started SupabaseStandIn loaded from the seed file. testComponent builds a full
 * AppComponent over temporary directories and points it at a server URL. Tests start the server
 * first and pass its url on.
 */
package com.sydelio

import com.sydelio.desktop.Environment
import com.sydelio.desktop.createAppPaths
import com.sydelio.desktop.di.AppComponent
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.io.files.Path
import supabase.standin.SupabaseStandIn

/** The signed-in user of stubs/supabase/standin/seed.json and the account it belongs to. */
object Seed {
    val userId = Uuid.parse("7d0c1c6e-5a3b-4d7e-9f41-2b8e6a1c3d01")
    val accountId = Uuid.parse("3f9a2b1c-8d7e-4a6f-b5c4-1e2d3c4b5a60")
    const val EMAIL = "yard@example.com"
    const val PASSWORD = "scrap-golem"
}

/** The Supabase stand-in with the shipped seed, on a free loopback port. */
fun startStandIn(): SupabaseStandIn = SupabaseStandIn(File("stubs/supabase/standin/seed.json")).start()

/** The program's object graph over fresh directories in [dir], with the Supabase server at [url]. */
fun testComponent(dir: File, url: String): AppComponent {
    // Each directory is a child of dir, so every test gets its own data, cache, log and config
    // trees.
    fun path(name: String) = Path(dir.path, name)
    val paths = createAppPaths(Environment.Development, path("data"), path("cache"), path("log"), path("config"))
    // The map's get serves as the configuration lookup: only SUPABASE_URL and SUPABASE_KEY
    // resolve, and any other name yields null.
    return AppComponent.create(paths, mapOf("SUPABASE_URL" to url, "SUPABASE_KEY" to "anon-key")::get)
}
