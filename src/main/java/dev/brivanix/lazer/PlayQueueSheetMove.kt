/*
 * Forwards each (from, to) queue move unchanged to the controller's moveInQueue.
 */
package dev.brivanix.lazer

internal class PlayQueueSheetMove(
  private val receiver: LazerGatewayController
) : Function2<Int, Int, Unit> {
  override fun invoke(from: Int, to: Int) {
    receiver.moveInQueue(from, to)
  }
}
