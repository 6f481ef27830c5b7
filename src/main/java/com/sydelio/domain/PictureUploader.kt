/*
 * Declares the two operations a queued picture change can need. One uploads a local file for an
 * entity and label and returns an ApiResult; the other removes the local picture and reports
 * nothing.
 */
package com.sydelio.domain

import com.sydelio.core.model.AccountId
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Timestamp
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/**
 * Carries out the queued picture changes: an upload, or the removal of a local picture.
 */
interface PictureUploader {
    suspend fun queueUploadChange(
        accountId: AccountId,
        timestamp: Timestamp,
        entityId: Uuid,
        entityPath: String,
        label: String,
        localFile: Path,
    ): ApiResult<Unit>

    suspend fun removePicture(
        entityId: Uuid,
        entityPath: String,
        label: String,
        localFile: Path,
    )
}
