/*
 * Function wrapper that passes each USB UAC volume snapshot straight to the host.
 */
package dev.brivanix.lazer

internal class UsbUacVolumePublisher(
    private val host: AndroidScreenHost,
) : (LazerUsbUacVolumeSnapshot) -> Unit {
    override fun invoke(snapshot: LazerUsbUacVolumeSnapshot) {
        host.publishUsbUacVolume(snapshot)
    }
}
