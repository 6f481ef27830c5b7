/*
 * Turns a flow of cached users with relations into a flow of user models by wrapping each
 * collector so every emission is converted.
 */
package com.sydelio.data.repository.flow

import com.sydelio.core.model.UserModel
import com.sydelio.data.database.cache.model.UserWithRelations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EntityFlowMapper(
    private val source: Flow<UserWithRelations?>,
) : Flow<UserModel?> {
    override suspend fun collect(collector: FlowCollector<UserModel?>) {
        // The source is collected only when this flow is collected.
        source.collect(EntityModelCollector<UserWithRelations?>(collector))
    }
}
