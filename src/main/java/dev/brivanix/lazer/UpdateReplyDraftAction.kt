/*
 * Forwards each edited draft string to the controller to update the reply draft.
 */
package dev.brivanix.lazer

internal class UpdateReplyDraftAction(
    private val controller: LazerGatewayController
) : (String) -> Unit {
    override fun invoke(draft: String) {
        controller.updateReplyDraft(draft)
    }
}
