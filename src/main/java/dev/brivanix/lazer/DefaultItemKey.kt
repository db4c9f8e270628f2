package dev.brivanix.lazer

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
