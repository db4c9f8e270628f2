/*
 * Forwards a queue index unchanged to the controller's removeFromQueue.
 */
package dev.brivanix.lazer

internal class PlayQueueSheetRemove(
  private val receiver: LazerGatewayController
) : Function1<Int, Unit> {
  override fun invoke(index: Int) {
    receiver.removeFromQueue(index)
  }
}
