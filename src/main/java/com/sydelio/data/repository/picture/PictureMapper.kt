/*
 * Turns a cached picture row into the app's Picture; the object's method only forwards to the
 * extension, so both give the same result.
 */
package com.sydelio.data.repository.picture

import com.sydelio.core.model.Picture
import com.sydelio.data.database.cache.model.PictureEntity

object PictureMapper {
    fun toPicture(entity: PictureEntity): Picture = entity.toPicture()
}

fun PictureEntity.toPicture(): Picture = Picture(
    id = id,
    entityId = entityId,
    entityPath = entityPath,
    label = label,
    time = time,
    localFile = localFile,
    version = version,
)
