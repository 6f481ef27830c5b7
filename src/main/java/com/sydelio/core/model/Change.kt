/*
 * Models queued changes as a serializable sealed hierarchy; each case gives the key the queue
 * finds it by.
 */
package com.sydelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

/**
 * A local change waiting in the queue for the server, stored as JSON. [entityKey] is what the
 * queue is searched by.
 */
@Serializable
sealed class Change {
    abstract val entityKey: String

    /**
     * SerialName fixes the type tag in the stored JSON, so renaming the class still reads old
     * entries.
     */
    @Serializable
    @SerialName("upload_picture")
    data class UploadPicture(
        val entityId: Uuid,
        val entityPath: String,
        val label: String,
        val filePath: String,
    ) : Change() {
        override val entityKey: String get() = entityId.toString()
    }
}
