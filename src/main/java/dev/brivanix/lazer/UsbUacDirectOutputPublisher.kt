/*
 * Function wrapper that forwards each direct-output snapshot to the host for publishing, with no
 * filtering.
 */
package dev.brivanix.lazer

internal class UsbUacDirectOutputPublisher(
    private val host: AndroidScreenHost,
) : (LazerUsbUacDirectOutputSnapshot) -> Unit {
    override fun invoke(snapshot: LazerUsbUacDirectOutputSnapshot) {
        host.publishUsbUacDirectOutput(snapshot)
    }
}
