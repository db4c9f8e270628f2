package dev.brivanix.lazer

private class UsbUacDeviceLabelComparator : Comparator<LazerUsbUacDeviceOption> {
    /**
     * Orders by label alone, so equal labels compare as equal.
     */
    override fun compare(a: LazerUsbUacDeviceOption, b: LazerUsbUacDeviceOption): Int = compareValues(a.label, b.label)
}

/** The devices in label order, as the settings list shows them. */
internal fun List<LazerUsbUacDeviceOption>.sortedByDeviceLabel(): List<LazerUsbUacDeviceOption> =
    sortedWith(UsbUacDeviceLabelComparator())
