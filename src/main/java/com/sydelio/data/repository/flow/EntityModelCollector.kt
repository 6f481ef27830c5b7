/*
 * Receives single cached users and forwards each one downstream as a user model. Nullable values
 * are kept.
 */
package com.sydelio.data.repository.flow

import com.sydelio.core.model.UserModel
import com.sydelio.data.database.cache.model.UserWithRelations
import kotlinx.coroutines.flow.FlowCollector

internal class EntityModelCollector<T>(
    private val downstream: FlowCollector<UserModel?>,
) : FlowCollector<UserWithRelations?> {
    override suspend fun emit(value: UserWithRelations?) {
        // Null is forwarded as null, not skipped.
        downstream.emit(value?.let{ UserMapper.toUserModel(it) })
    }
}
