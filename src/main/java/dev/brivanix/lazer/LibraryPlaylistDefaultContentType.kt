/*
 * One shared instance; its Nothing? return type allows only null.
 */
package dev.brivanix.lazer

/**
 * Gives every item the same null content type.
 */
object LibraryPlaylistDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
