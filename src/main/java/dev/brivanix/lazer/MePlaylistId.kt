/*
 * Singleton property reference that reads a LazerPlaylist's id, a JVM long per its getId()J
 * signature.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.PropertyReference1Impl

internal object MePlaylistId : PropertyReference1Impl(
    LazerPlaylist::class.java,
    "id",
    "getId()J",
    0
) {
    /**
     * Returns the id boxed as Any?.
     */
    override fun get(receiver: Any?): Any? = (receiver as LazerPlaylist).id
}
