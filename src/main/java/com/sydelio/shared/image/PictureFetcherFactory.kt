/*
 * Plugs account-scoped pictures into Coil. create returns a Fetcher that asks
 * OfflinePictureRepository for a file path and gives Coil that file as a disk image source. The
 * path is resolved only when Coil runs the fetcher, not when create is called, so any download the
 * repository needs happens inside the image request.
 */
package com.sydelio.shared.image

import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import com.sydelio.core.model.AccountId
import com.sydelio.core.model.Picture
import com.sydelio.data.repository.picture.OfflinePictureRepository
import okio.FileSystem
import okio.Path.Companion.toPath

/** A picture as an image request names it: with the account it belongs to. */
data class AccountPicture(val accountId: AccountId, val picture: Picture)

/**
 * Lets Coil load [AccountPicture]s from the file that the picture loader resolves: the local file,
 * else the downloaded version.
 */
class PictureFetcherFactory(
    private val pictureLoader: OfflinePictureRepository,
) : Fetcher.Factory<AccountPicture> {
    override fun create(data: AccountPicture, options: Options, imageLoader: ImageLoader): Fetcher = Fetcher {
        // A null path throws IllegalStateException, so the request fails instead of decoding
        // nothing.
        val path = pictureLoader.resolvePicturePath(data.accountId, data.picture)
            ?: throw IllegalStateException("Picture ${data.picture.id} is not available")
        // The repository's path is parsed again as an Okio path on the system file system. The
        // null MIME type leaves format detection to the decoder, and DISK marks the source as
        // local.
        SourceFetchResult(ImageSource(path.toString().toPath(), FileSystem.SYSTEM), null, DataSource.DISK)
    }
}
