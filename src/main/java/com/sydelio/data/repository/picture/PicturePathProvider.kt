/*
 * Builds local picture paths and removes old downloads. Both use folder, so the file that pathFor
 * names is the one cleanUp keeps when given the same version.
 */
package com.sydelio.data.repository.picture

import com.sydelio.core.model.AccountId
import kotlin.uuid.Uuid
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

/**
 * Where downloaded pictures live: `<cache dir>/pictures/<account>/<entityPath>/<entityId>/<label>-<version>.jpg`.
 */
class PicturePathProvider(
    private val cacheDir: Path,
    private val fileSystem: FileSystem,
) {
    fun pathFor(accountId: AccountId, entityPath: String, entityId: Uuid, label: String, version: String): Path =
        Path(folder(accountId, entityPath, entityId), "$label-$version.jpg")

    /** Deletes the downloaded versions of the picture other than [keepingVersionTag]. */
    fun cleanUp(accountId: AccountId, entityPath: String, entityId: Uuid, label: String, keepingVersionTag: String) {
        val folder = folder(accountId, entityPath, entityId)
        // If nothing has been downloaded yet, there is nothing to delete.
        if (!fileSystem.exists(folder)) return
        val kept = "$label-$keepingVersionTag.jpg"
        fileSystem.list(folder)
            .filter { it.name.startsWith("$label-") && it.name != kept }
            .forEach { fileSystem.delete(it) }
    }

    private fun folder(accountId: AccountId, entityPath: String, entityId: Uuid): Path =
        Path(cacheDir, "pictures", accountId.toString(), entityPath, entityId.toString())
}
