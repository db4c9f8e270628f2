package dev.brivanix.lazer

private class UsbUacDeviceLabelComparator : Comparator<LazerUsbUacDeviceOption> {
    /**
     * Orders by label alone, so equal labels compare as equal.
     */
    override fun compare(a: LazerUsbUacDeviceOption, b: LazerUsbUacDeviceOption): Int = compareValues(a.label, b.label)
}
