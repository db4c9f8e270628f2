/*
 * Function wrapper that asks the host for USB UAC devices on each call.
 */
package dev.brivanix.lazer

internal class UsbUacDeviceEnumerator(
    private val host: AndroidScreenHost,
) : () -> List<LazerUsbUacDeviceOption> {
    override fun invoke(): List<LazerUsbUacDeviceOption> = host.enumerateUsbUacDevices()
}
