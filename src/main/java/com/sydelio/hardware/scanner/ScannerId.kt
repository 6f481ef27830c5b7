/*
 * Sealed serializable root for scanner identifiers; subclasses are told apart by their serial
 * name.
 */
package com.sydelio.hardware.scanner

import kotlinx.serialization.Serializable

@Serializable
sealed class ScannerId {
    abstract val name: String

    companion object
}
