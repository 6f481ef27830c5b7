/*
 * Models a picture, whether local or from the server, and the labels that mark a license's front
 * and back.
 */
package com.sydelio.core.model

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A picture of an entity (a ticket, a customer, a vehicle), told apart by its [label]. A picture
 * taken here has a [localFile] until it is uploaded; one from the server has a [version].
 */
data class Picture(
    val id: Uuid,
    val entityId: Uuid,
    val entityPath: String,
    val label: String,
    val time: Instant,
    val localFile: String?,
    val version: String?,
) {
    /** Names the downloaded file of this version: the server's version, else the time taken. */
    fun versionTag(): String = version ?: time.toEpochMilliseconds().toString()
}

/** The labels of a customer's license pictures. */
enum class LicensePictureLabel(val value: String) {
    /**
     * value is the string kept in a Picture's label: Front is stored as "license_front", not as
     * the enum name.
     */
    Front("license_front"),
    Back("license_back"),
}
