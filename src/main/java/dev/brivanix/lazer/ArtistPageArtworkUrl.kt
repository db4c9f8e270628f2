/*
 * Passes a possibly null artwork URL to normalizedArtworkUrl and returns its result.
 */
package dev.brivanix.lazer

internal object ArtistPageArtworkUrl : (String?) -> String? {
    override fun invoke(url: String?): String? {
        return normalizedArtworkUrl(url)
    }
}
