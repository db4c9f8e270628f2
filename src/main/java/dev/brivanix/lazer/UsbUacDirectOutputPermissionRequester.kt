/*
 * Function wrapper that hands each direct-output request to the host's USB UAC permission request.
 */
package dev.brivanix.lazer

internal class UsbUacDirectOutputPermissionRequester(
    private val host: AndroidScreenHost,
) : (AndroidUsbUacDirectOutputRequest) -> Unit {
    override fun invoke(request: AndroidUsbUacDirectOutputRequest) {
        host.requestUsbUacDirectOutputPermission(request)
    }
}
