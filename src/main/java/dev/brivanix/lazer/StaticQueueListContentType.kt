package dev.brivanix.lazer

/**
 * An index outside items throws, as it does in the row lambda.
 */
private class StaticQueueListContentType(private val items: List<LazerTrack>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only the bounds check on the list is kept; every row shares the same content type.
        items[index]
        return null
    }
}

/** The content types, for the room queue in LazerPlayerScreens.kt. */
internal fun staticQueueListContentType(items: List<LazerTrack>): (Int) -> Any? = StaticQueueListContentType(items)
