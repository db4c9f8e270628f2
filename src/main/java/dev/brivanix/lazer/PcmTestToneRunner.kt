/*
 * Runs one PCM test tone on the IO dispatcher, then records its outcome through finish on every
 * path: Completed with the output's result, Failed with a message key, or Completed without a
 * result on cancellation, which is rethrown. Finish releases the output, then touches the
 * service's tone fields and published state only while this runner's generation is still current.
 */
package dev.brivanix.lazer

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PcmTestToneRunner(
    private val output: AndroidPcmTestToneOutput,
    private val generation: Long,
    private val service: AndroidPlaybackService,
    private val format: LazerPcmTestFormat,
    private val resumeState: PcmTestToneResumeState,
) {
    suspend fun run() {
        val result =
            try {
                withContext(Dispatchers.IO) { output.runPcmTestTone(generation = generation, format) }
            } catch (error: CancellationException) {
                // A cancelled run still reports Completed, but with a null result, so route and
                // mixer values stay as previously published.
                finish(status = LazerPcmTestToneStatus.Completed, result = null, message = null)
                throw error
            } catch (error: Throwable) {
                finish(
                    status = LazerPcmTestToneStatus.Failed,
                    result = null,
                    message = "settings.hifi.test_tone.failed",
                )
                return
            }
        finish(status = LazerPcmTestToneStatus.Completed, result = result, message = null)
    }

    private fun finish(status: LazerPcmTestToneStatus, result: AndroidPcmTestToneOutput.Result?, message: String?) {
        // Closing comes before the generation check, so a superseded runner still releases its own
        // output.
        output.close()
        // A newer test tone has started; leave its state alone.
        if (generation != service.pcmTestToneGeneration) return
        service.pcmTestToneOutput = null
        service.pcmTestToneJob = null
        service.pcmTestToneResumeState = null
        val current = LazerPcmTestToneStateStore.state.value
        // Null result fields fall back to the current state, so a failed run keeps the last known
        // route and mixer data.
        LazerPcmTestToneStateStore.publish(
            current.copy(
                status = status,
                requestedFormat = format,
                route = result?.route ?: current.route,
                mixerPreference = result?.mixerPreference ?: current.mixerPreference,
                mixerReportsBitPerfectBehavior = result?.mixerReportsBitPerfectBehavior ?: current.mixerReportsBitPerfectBehavior,
                errorMessageKey = message,
            ),
        )
        service.restoreMusicAfterTest(resumeState)
        val playback = LazerPlaybackStateStore.snapshot.value
        val track = playback.track
        if (track != null) service.ensureForeground(track = track, isPreparing = playback.isPreparing)
        service.stopToneForegroundIfIdle()
    }
}
