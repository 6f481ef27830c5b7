package com.sydelio.core.common.value

import kotlin.math.absoluteValue
import kotlinx.serialization.Serializable

/**
 * An amount of money in minor units (cents, pence), stored and sent as a whole number.
 */
@Serializable
@JvmInline
value class Money(val minorUnits: Long) {
    /** The amount in major units with two decimals, such as "-12.05". */
    override fun toString(): String =
        "%s%d.%02d".format(if (minorUnits < 0) "-" else "", minorUnits.absoluteValue / 100, minorUnits.absoluteValue % 100)
}
