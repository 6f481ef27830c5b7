/*
 * Identifies a scanner by its device id and serializes under the "wia" type tag.
 */
package com.sydelio.hardware.scanner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("wia")
data class WiaScannerId(val deviceId: String, override val name: String)
    : ScannerId()
{
    companion object
}
