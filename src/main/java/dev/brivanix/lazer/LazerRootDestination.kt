/*
 * Lists four root destinations, each with a label key and motion index.
 */
package dev.brivanix.lazer

enum class LazerRootDestination(private val labelKey: String, val motionIndex: Int) {
    HOME("nav.today", 0),
    SEARCH("nav.search", 1),
    LIBRARY("nav.library", 2),
    ME("nav.me", 3);

    /**
     * Calls tr with the key on every read, so nothing is cached.
     */
    val label: String get() = tr(labelKey)
}
