package dev.brivanix.lazer

/**
 * An index outside items throws, as it does in the row lambda.
 */
internal class StaticQueueListContentType(private val items: List<LazerTrack>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only the bounds check on the list is kept; every row shares the same content type.
        items[index]
        return null
    }
}
