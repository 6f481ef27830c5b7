package com.sydelio.data.database.cache.model

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A row of the `picture` table. [localFile] is the stored file while its upload is pending;
 * [version] is set for a picture that the server holds.
 */
data class PictureEntity(
    val id: Uuid,
    val entityId: Uuid,
    val label: String,
    val entityPath: String,
    val time: Instant,
    val localFile: String?,
    val version: String?,
)
