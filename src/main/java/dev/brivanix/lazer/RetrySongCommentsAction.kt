/*
 * Function object that asks the controller to retry the song comments.
 */
package dev.brivanix.lazer

internal class RetrySongCommentsAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.retrySongComments()
    }
}
