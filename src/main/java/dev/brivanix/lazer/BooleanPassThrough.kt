package dev.brivanix.lazer

// Hands the flag back unchanged
internal class BooleanPassThrough : suspend (Boolean) -> Boolean { override suspend fun invoke(value: Boolean): Boolean = value }
