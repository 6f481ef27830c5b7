/*
 * Converts users between layers: cached users with relations become domain models, and network
 * DTOs become cache entities. The flow collectors call toUserModel for each emitted cached user.
 */
package com.sydelio.data.repository.flow

import com.sydelio.core.model.UserModel
import com.sydelio.data.database.cache.model.UserEntity
import com.sydelio.data.database.cache.model.UserWithRelations
import com.sydelio.data.network.model.UserDTO
import com.sydelio.data.repository.picture.PictureMapper

object UserMapper {

    fun toUserModel(user : UserWithRelations) = UserModel(
        id = user.user.id,
        email = user.user.email,
        name = user.user.name,
        weighmaster_license = user.user.weighmaster_license,
        signature = user.pictures.find {
            // Only the first picture typed signature is used. With none, signature is null.
            it.type == "signature"
        }?.let {
            PictureMapper.toPicture(it)
        },
        roles = user.roles.map { it.id }.toSet(),
        // Without an account the user is never admin
        isAdmin = user.account?.id == user.user.id
    )

    /**
     * Copies only these fields from the DTO, renaming camelCase properties to the entity's
     * snake_case ones.
     */
    fun toUserEntity(dto: UserDTO) = UserEntity(
        id = dto.id,
        account_id = dto.accountId,
        email = dto.email,
        name = dto.name,
        weighmaster_license = dto.weighmasterLicense,
    )
}
