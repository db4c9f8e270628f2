/*
 * Starts a PCM test tone on the given output and returns the output's result. When the output
 * reports its route and mixer behaviour, it publishes a Playing state for the requested format.
 */
package dev.brivanix.lazer

import androidx.media3.common.util.UnstableApi

@OptIn(markerClass = [UnstableApi::class])
internal class PcmTestTone(
    private val output: AndroidPcmTestToneOutput,
    private val format: LazerPcmTestFormat,
    private val generation: Long,
    private val service: AndroidPlaybackService,
) {
    suspend fun start(): AndroidPcmTestToneOutput.Result {
        return output.play(format) { route, mixerPreference, bitPerfect ->
            if (generation != service.pcmTestToneGeneration) return@play
            // Copying the current state keeps the other fields, while the error key and underrun
            // count are reset.
            LazerPcmTestToneStateStore.publish(
                LazerPcmTestToneStateStore.state.value.copy(
                    status = LazerPcmTestToneStatus.Playing,
                    requestedFormat = format,
                    route = route,
                    mixerPreference = mixerPreference,
                    mixerReportsBitPerfectBehavior = bitPerfect,
                    errorMessageKey = null,
                    underrunCount = 0,
                ),
            )
        }
    }
}
