package com.sydelio.data.database.persistent.model

import com.sydelio.core.model.Change
import com.sydelio.core.model.Timestamp
import kotlin.uuid.Uuid

/**
 * A row of the `change` queue.
 */
data class ChangeEntity(
    val timestamp: Timestamp,
    val accountId: Uuid,
    val entityKey: String,
    val change: Change,
)
