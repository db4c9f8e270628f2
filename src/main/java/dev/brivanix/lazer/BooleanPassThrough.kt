package dev.brivanix.lazer

// Hands the flag back unchanged
private class BooleanPassThrough : suspend (Boolean) -> Boolean { override suspend fun invoke(p1: Boolean): Boolean = p1 }

/** The predicate of a wait for a flag to turn true, for LazerPlayerScreens.kt. */
internal fun booleanPassThrough(): suspend (Boolean) -> Boolean = BooleanPassThrough()
