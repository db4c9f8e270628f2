/*
 * Returns a main page's contentKey, with Any as the result type.
 */
package dev.brivanix.lazer

internal object LazerAppContentKey : (LazerMainPage) -> Any {
    override fun invoke(page: LazerMainPage): Any {
        return page.contentKey
    }
}
