package dev.brivanix.lazer

private class PickLocalAudioLibraryRootAction(
    private val host: LazerScreenHost,
) : () -> Unit {
    /**
     * Delegates to the host; this class keeps no state of its own.
     */
    override fun invoke() {
        host.pickLocalAudioLibraryRoot()
    }
}
