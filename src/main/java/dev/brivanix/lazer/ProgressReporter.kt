package dev.brivanix.lazer

internal class ProgressReporter(
    private val service: AndroidPlaybackService,
) : Runnable {
    // Publishes playback progress every 32 ms while the player is playing.
    override fun run() {
        // The loop ends when there is no player, or when isPlaying is false or throws.
        val currentPlayer = service.player ?: return
        runCatching { currentPlayer.isPlaying }.getOrDefault(false) || return
        service.publishCurrentState(isPreparing = false, isPlaying = true)
        service.handler.postDelayed(this, 32L)
    }
}
