/*
 * Function object that asks the controller to load more song comments.
 */
package dev.brivanix.lazer

internal class LoadMoreSongCommentsAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.loadMoreSongComments()
    }
}
