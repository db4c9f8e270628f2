/*
 * Wraps closing the song comments as a no-argument callback bound to one controller.
 */
package dev.brivanix.lazer

internal class CloseSongCommentsAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.closeSongComments()
    }
}
