/*
 * Wraps the host's local library root picker as a no-argument callback.
 */
package dev.brivanix.lazer

internal class PickLocalAudioLibraryRootAction(
    private val host: LazerScreenHost,
) : () -> Unit {
    override fun invoke() {
        host.pickLocalAudioLibraryRoot()
    }
}
