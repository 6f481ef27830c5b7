/*
 * Moves picture files between the device and the `pictures` storage bucket, turning each transfer
 * into an ApiResult through call.
 */
package com.sydelio.data.network.supabase

import com.sydelio.core.model.ApiResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.readByteArray
import kotlinx.io.write

/**
 * Picture files in the server's storage bucket `pictures`.
 */
class PictureRemote(
    private val client: SupabaseClient,
    private val fileSystem: FileSystem,
) {
    private val bucket get() = client.storage.from("pictures")

    suspend fun uploadFile(remotePath: String, localFile: Path): ApiResult<Unit> = call {
        // Reads the whole file into memory; upsert replaces any object already stored at
        // remotePath.
        val bytes = fileSystem.source(localFile).buffered().use { it.readByteArray() }
        bucket.upload(remotePath, bytes) { upsert = true }
    }

    /** Downloads the object at [remotePath], the picture's [version], to [localPath]. */
    suspend fun downloadVersioned(remotePath: String, localPath: Path, version: String): ApiResult<Unit> = call {
        // Fetched with the signed-in session's credentials.
        val bytes = bucket.downloadAuthenticated(remotePath)
        // Creates missing folders first, because the sink cannot open a path whose folder does not
        // exist.
        localPath.parent?.let(fileSystem::createDirectories)
        fileSystem.sink(localPath).buffered().use { it.write(bytes) }
    }
}
