/*
 * Keeps picture records in a local cache, queues their uploads as changes and fetches remote
 * copies when a picture is shown. uploadPicture stores the file through fileStore, caches a
 * PictureEntity with no version and queues a Change.UploadPicture that names the stored path.
 * queueUploadChange later sends that file; on success it drops the cache row, removes older queued
 * uploads of the same entity, path and label, and deletes their files. removePicture and
 * resolvePicturePath use the same queue and file store, and a file is deleted only when no
 * remaining pending upload for that picture names it.
 */
package com.sydelio.data.repository.picture

import co.touchlab.kermit.Logger
import com.sydelio.core.common.file.FileStore
import com.sydelio.core.common.file.delete
import com.sydelio.core.model.AccountId
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Change
import com.sydelio.core.model.Picture
import com.sydelio.core.model.Timestamp
import com.sydelio.data.database.cache.dao.PictureDao
import com.sydelio.data.database.cache.model.PictureEntity
import com.sydelio.data.database.persistent.dao.ChangeDao
import com.sydelio.data.network.supabase.PictureRemote
import com.sydelio.domain.PictureUploader
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlin.time.Clock
import kotlin.uuid.Uuid

@Inject
class OfflinePictureRepository(
    private val cache: PictureDao,
    private val remote: PictureRemote,
    private val pathProvider: PicturePathProvider,
    private val changeQueue: ChangeDao,
    private val fileSystem: FileSystem,
    private val fileStore: FileStore,
) : PictureUploader {
    val logger = Logger.withTag("OfflinePictureRepository")

    /**
     * Pairs a queued upload with its queue timestamp; the timestamp orders uploads against each
     * other and is the key passed to removeChange.
     */
    private class PendingUpload(
        val timestamp: Timestamp,
        val upload: Change.UploadPicture,
    ) {
        fun getLocalPath(): Path {
            return Path(upload.filePath)
        }
    }

    suspend fun getPictures(entityId: Uuid): List<Picture> {
        // The second argument is fixed to "vehicles" on every call.
        return cache.getPictures(entityId, "vehicles").map(PictureMapper::toPicture)
    }

    /**
     * Runs under NonCancellable, so once it starts, the save, cache insert and queued change all
     * complete even if the caller is cancelled. Returns null and writes nothing when the source
     * file does not exist.
     */
    suspend fun uploadPicture(
        id: Uuid,
        accountId: Uuid,
        entityId: Uuid,
        entityPath: String,
        label: String,
        localFile: Path,
    ): Picture? = withContext(NonCancellable) {
        if (!fileStore.exists(localFile)) {
            logger.d("Trying to upload non-existent file: $localFile")
            return@withContext null
        }

        // Save the file to the file store
        val localFile = fileStore.save(localFile)

        // Cache the picture entry
        val entity =
            PictureEntity(
                id = id,
                entityId = entityId,
                label = label,
                entityPath = entityPath,
                time = Clock.System.now(),
                localFile = localFile,
                version = null,
            )
        cache.insertPicture(entity)
        // Queue the upload with the stored file path
        changeQueue.addChange(
            accountId,
            Change.UploadPicture(
                entityId = entityId,
                entityPath = entityPath,
                label,
                filePath = localFile,
            ),
        )

        return@withContext entity.run(PictureMapper::toPicture)
    }

    /**
     * Uploads [localFile] if it exists. On success, the cached local entry is deleted, older
     * queued uploads of the same picture are removed and files no newer upload uses are deleted.
     * If the file does not exist, the cached entry is deleted and success is returned.
     *
     * @return the result of the upload.
     */
    override suspend fun queueUploadChange(
        accountId: AccountId,
        timestamp: Timestamp,
        entityId: Uuid,
        entityPath: String,
        label: String,
        localFile: Path,
    ): ApiResult<Unit> {
        // There is nothing to upload, so the cache row is dropped and success is returned.
        if (!fileStore.exists(localFile)) {
            logger.e("Trying to upload non-existent file: $localFile")
            // Delete it from cache
            cache.deletePicture(
                entityId = entityId,
                label = label,
                entityPath = entityPath,
                localFile = localFile.toString(),
            )
            return ApiResult.OutcomeSuccess(Unit)
        }

        // For example, account "a1", entityPath "vehicles" and label "front" give
        // "a1/vehicles/<entityId>/front.jpg".
        val remotePath = buildFilePath(accountId, entityPath, entityId, label)

        val result = remote.uploadFile(remotePath, localFile)

        if (result is ApiResult.OutcomeSuccess) {
            // The cleanup runs under NonCancellable so that a cancellation after a successful
            // upload cannot leave stale queue entries or files behind.
            withContext(NonCancellable) {
                // Drop the cached local entry, remove older queued uploads
                // and delete files no newer upload still uses
                val pendingUploads =
                    getPendingUploads(entityId, entityPath, label)
                        .filterNot { it.timestamp == timestamp }
                // Example: uploads are queued at timestamps 10, 20 and 30, and this call has
                // timestamp 20. The filter drops 20, so older is [10] and newer is [30]. The
                // change at 10 is removed. Its file and this call's file are deleted unless the
                // upload at 30 names the same path.
                val (older, newer) =
                    pendingUploads.partition { it.timestamp < timestamp }

                cache.deletePicture(
                    entityId,
                    label,
                    entityPath,
                    localFile.toString(),
                )
                older.forEach { changeQueue.removeChange(it.timestamp) }
                val unused = older.map { it.getLocalPath() } + localFile
                deleteUnusedFiles(unused, newer)
            }
        }

        return result
    }

    /**
     * Points the cached picture at the file of the newest pending upload, if any.
     * Will also delete the file at [localFile], if it's not used by a pending upload.
     */
    override suspend fun removePicture(
        entityId: Uuid,
        entityPath: String,
        label: String,
        localFile: Path,
    ) {
        // Runs under NonCancellable so the cache update and the file deletion are not split by a
        // cancellation.
        withContext(NonCancellable) {
            val pendingUploads = getPendingUploads(entityId, entityPath, label)
            // Takes the last matching upload in the order getChanges returns. With no pending
            // upload, filePath is null.
            val filePath = pendingUploads.lastOrNull()?.upload?.filePath
            cache.updatePicture(entityId, label, entityPath, localFile.toString(), filePath)
            // localFile is kept when any pending upload for this picture still names it.
            deleteUnusedFiles(listOf(localFile), pendingUploads)
        }
    }

    /**
     * Tries three sources in turn: the picture's own local file if it exists, then the versioned
     * path if it is already on disk, then a download into that path. Returns null if pathProvider
     * gives no path or the download does not succeed.
     */
    suspend fun resolvePicturePath(accountId: AccountId, picture: Picture): Path? {
        (picture.localFile?.let { Path(it) })?.let { path ->
            if (fileStore.exists(path)) return path
        }

        val remotePath =
            buildFilePath(
                accountId = accountId,
                entityPath = picture.entityPath,
                entityId = picture.entityId,
                label = picture.label,
            )
        val versionTag = picture.versionTag()
        val localPath =
            pathProvider.pathFor(
                accountId,
                picture.entityPath,
                picture.entityId,
                picture.label,
                version = versionTag,
            )
                ?: return null
        // A file already at this version's path is reused with no network call.
        if (fileSystem.exists(localPath)) {
            return localPath
        }
        // Removes other versions of this picture, keeping only versionTag, before fetching.
        pathProvider.cleanUp(
            accountId = accountId,
            entityPath = picture.entityPath,
            entityId = picture.entityId,
            label = picture.label,
            keepingVersionTag = versionTag,
        )
        val result =
            remote.downloadVersioned(
                remotePath = remotePath,
                localPath = localPath,
                version = versionTag,
            )
        // Any result other than OutcomeSuccess yields null.
        return when (result) {
            is ApiResult.OutcomeSuccess -> localPath
            else -> null
        }
    }

    private suspend fun getPendingUploads(
        entityId: Uuid,
        entityPath: String,
        label: String,
    ): List<PendingUpload> {
        // Rows fetched by the entity id can hold other change kinds, paths or labels, so only
        // uploads that match all three fields are kept.
        return changeQueue
            .getChanges(entityId.toString())
            .mapNotNull { entity ->
                val upload =
                    (entity.change as? Change.UploadPicture)
                        ?.takeIf {
                            it.entityId == entityId &&
                                it.entityPath == entityPath &&
                                it.label == label
                        }
                        ?: return@mapNotNull null
                return@mapNotNull PendingUpload(entity.timestamp, upload)
            }
    }

    private suspend fun deleteUnusedFiles(
        candidates: List<Path>,
        pendingUploads: List<PendingUpload>,
    ) {
        // Paths are compared by equality. Using sets means each candidate is deleted at most once,
        // and no file that a pending upload still names is deleted.
        val pending = pendingUploads.mapTo(mutableSetOf()) { it.getLocalPath() }
        val unused = candidates.toSet() - pending
        unused.forEach { fileStore.delete(it) }
    }

    private fun buildFilePath(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
        label: String,
    ): String {
        // The label always gets a ".jpg" suffix, whatever format the local file has.
        return "$accountId/$entityPath/$entityId/$label.jpg"
    }
}
