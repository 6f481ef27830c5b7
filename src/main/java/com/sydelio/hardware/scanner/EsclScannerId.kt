package com.sydelio.hardware.scanner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saved values are tagged "escl"; renaming the tag stops them decoding. Data without
 * certificatePin still decodes, as null.
 */
@Serializable
@SerialName("escl")
data class EsclScannerId(
      val uuid: String?
    , override val name: String
    , val baseUrl: String
  , val certificatePin: String? = null
) : ScannerId() {
    // HTTPS URLs are always allowed; plain URLs only for an unpinned scanner that was not reached over HTTPS.
    fun mayUse(url: String): Boolean {
        return url.startsWith("https://") || (certificatePin == null && !baseUrl.startsWith("https://"))
    }

    companion object
}
