package com.sydelio

import java.io.File
import kotlin.uuid.Uuid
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
