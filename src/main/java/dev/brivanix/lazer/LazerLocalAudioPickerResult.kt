/*
 * Collects picked audio files with counts of unsupported and failed picks, all empty or zero by
 * default.
 */
package dev.brivanix.lazer

data class LazerLocalAudioPickerResult(
    val files: List<LazerPickedAudioFile> = emptyList(),
    val unsupportedFileCount: Int = 0,
    val failedFileCount: Int = 0,
)
