package com.sydelio

import com.sydelio.core.common.file.FileStore
import com.sydelio.data.database.createAppDatabase
import com.sydelio.data.database.createCacheDatabase
import com.sydelio.data.network.supabase.PictureRemote
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.data.repository.account.AccountRepository
import com.sydelio.data.repository.picture.OfflinePictureRepository
import com.sydelio.data.repository.picture.PicturePathProvider
import com.sydelio.data.repository.ticket.TicketRepository
import dev.zacsweers.metro.providerOf
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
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

/** The program's repositories over fresh databases in [dir] and the Supabase server at [url]. */
class Repositories(dir: File, url: String) {
    private val client = createSupabase(url, "anon-key")
    val cache = createCacheDatabase(Path(dir.path, "cache"))
    private val remote = RemoteSession(client)
    val accounts = AccountRepository.Factory.create(providerOf(cache.accountDao), providerOf(remote)).invoke()
    val tickets = TicketRepository(cache.ticketDao, remote)
    val pictures = OfflinePictureRepository(
        cache.pictureDao, PictureRemote(client, SystemFileSystem), PicturePathProvider(Path(dir.path, "cache"), SystemFileSystem),
        createAppDatabase(Path(dir.path, "data")).changeDao, SystemFileSystem, FileStore(Path(dir.path, "data", "files"), SystemFileSystem),
    )
}
