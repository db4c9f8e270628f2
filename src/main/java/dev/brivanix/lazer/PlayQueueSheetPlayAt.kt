/*
 * Forwards a tapped queue index unchanged to the controller's playQueueAt.
 */
package dev.brivanix.lazer

internal class PlayQueueSheetPlayAt(
  private val receiver: LazerGatewayController
) : Function1<Int, Unit> {
  override fun invoke(index: Int) {
    receiver.playQueueAt(index)
  }
}
