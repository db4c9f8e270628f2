/*
 * Passes each local audio picker result unchanged to the controller's
 * handleLocalAudioPickerResult.
 */
package dev.brivanix.lazer

internal class PlayQueueSheetHandleLocalPicker(
  private val receiver: LazerGatewayController
) : Function1<LazerLocalAudioPickerResult, Unit> {
  override fun invoke(result: LazerLocalAudioPickerResult) {
    receiver.handleLocalAudioPickerResult(result)
  }
}
