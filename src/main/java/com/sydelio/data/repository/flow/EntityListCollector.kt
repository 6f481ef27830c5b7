/*
 * Receives lists of cached users and emits them downstream as lists of user models, converting
 * each element.
 */
package com.sydelio.data.repository.flow

import com.sydelio.core.model.UserModel
import com.sydelio.data.database.cache.model.UserWithRelations
import kotlinx.coroutines.flow.FlowCollector

internal class EntityListCollector<T>(
    private val downstream: FlowCollector<List<UserModel>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty list is forwarded as an empty list.
        downstream.emit((value as List<UserWithRelations>).map { UserMapper.toUserModel(it) })
    }

}
