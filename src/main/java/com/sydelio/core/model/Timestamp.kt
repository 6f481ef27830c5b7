/*
 * Gives queue entries strictly increasing microsecond stamps from one counter shared by the whole
 * process.
 */
package com.sydelio.core.model

import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock

/**
 * When a change was queued, in microseconds since the epoch. It orders the queue and identifies an
 * entry, so [now] never gives the same value twice in a process.
 */
@JvmInline
value class Timestamp(val value: Long) : Comparable<Timestamp> {
    override fun compareTo(other: Timestamp): Int = value.compareTo(other.value)

    companion object {
        private val last = AtomicLong()

        fun now(): Timestamp {
            val micros = Clock.System.now().toEpochMilliseconds() * 1000
            // Takes the larger of last + 1 and the clock: two calls in the same millisecond 1000
            // give 1_000_000, then 1_000_001.
            return Timestamp(last.updateAndGet { maxOf(it + 1, micros) })
        }
    }
}
