package com.sydelio.data.network.model

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the server's `notification` table; ids grow with each new row.
 */
@Serializable
data class NotificationDTO(
    val id: Long,
    @SerialName("account_id") val accountId: Uuid,
    val message: String,
    @SerialName("created_at") val createdAt: Instant,
)
