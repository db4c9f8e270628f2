/*
 * A single object, so every caller shares one instance returning null.
 */
package dev.brivanix.lazer

/**
 * Returns null for every item, whatever its value.
 */
public object PlaylistStripDefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
