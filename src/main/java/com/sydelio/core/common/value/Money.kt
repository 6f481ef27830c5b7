package com.sydelio.core.common.value

import kotlinx.serialization.Serializable

/**
 * An amount of money in minor units (cents, pence), stored and sent as a whole number.
 */
@Serializable
@JvmInline
value class Money(val minorUnits: Long)
