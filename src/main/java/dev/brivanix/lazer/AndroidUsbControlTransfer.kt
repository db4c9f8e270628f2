package dev.brivanix.lazer

/**
 * Control transfer on endpoint 0, with the arguments of UsbDeviceConnection.controlTransfer.
 * Returns the number of bytes moved, or a negative value on failure.
 */
internal fun interface AndroidUsbControlTransfer {
    fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray,
        length: Int,
        timeoutMillis: Int,
    ): Int
}
