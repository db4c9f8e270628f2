/*
 * Models a volume operation's outcome as either a volume reading with its ranges, or Unsupported
 * with no data.
 */
package dev.brivanix.lazer

/** Result of one USB volume operation. */
sealed interface AndroidUacVolumeOperationResult {
    data class Ready(
        val volume: AndroidUacVolumeValue,
        val ranges: List<AndroidUacVolumeRange>,
    ) : AndroidUacVolumeOperationResult

    data object Unsupported : AndroidUacVolumeOperationResult
}
