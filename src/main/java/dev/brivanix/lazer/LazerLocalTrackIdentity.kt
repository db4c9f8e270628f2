/*
 * Hands out local track ids from one process-wide counter.
 */
package dev.brivanix.lazer

import java.util.concurrent.atomic.AtomicLong

/**
 * Ids for local tracks. Service song ids are positive, so local ids count down from -1 and never
 * meet them.
 */
object LazerLocalTrackIdentity {
    private val next = AtomicLong(-1L)

    /**
     * Returns -1, then -2, and so on.
     */
    fun nextId(): Long = next.getAndDecrement()
}
