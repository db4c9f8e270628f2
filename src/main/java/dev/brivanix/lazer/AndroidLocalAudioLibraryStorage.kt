package dev.brivanix.lazer

import java.io.IOException

internal interface AndroidLocalAudioLibraryStorage {
    /**
     * read may throw IOException or return null; write reports failure only through its Boolean.
     */
    @Throws(IOException::class)
    fun read(): String?

    fun write(serializedCatalog: String): Boolean
}
