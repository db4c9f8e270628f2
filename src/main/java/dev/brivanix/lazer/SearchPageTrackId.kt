/*
 * Describes LazerTrack.id as a property reference, handing the owner class, name and getter
 * signature to the base class.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.PropertyReference1Impl

internal object SearchPageTrackId : PropertyReference1Impl(
  LazerTrack::class.java,
  "id",
  "getId()J",
  0,
) {
  /**
   * Reads id, and throws if the receiver is not a LazerTrack.
   */
  override fun `get`(receiver: Any?): Any? = (receiver as LazerTrack).id
}
