package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * A folder the user added to the local library, kept by its SAF tree URI.
 */
@Serializable
data class LazerLocalLibraryRoot(
    val uri: String,
    val displayName: String,
)
