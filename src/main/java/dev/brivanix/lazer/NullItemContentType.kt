package dev.brivanix.lazer

/**
 * One shared instance, usable wherever an item-to-content-type function is expected.
 */
internal data object NullItemContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever value is passed in.
     */
    override fun invoke(item: Any?): Any? = null
}
