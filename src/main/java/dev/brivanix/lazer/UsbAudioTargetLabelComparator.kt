package dev.brivanix.lazer

private class UsbAudioTargetLabelComparator : Comparator<LazerUsbAudioTargetOption> {
    /**
     * Orders by label alone, so equal labels compare as equal.
     */
    override fun compare(a: LazerUsbAudioTargetOption, b: LazerUsbAudioTargetOption): Int = compareValues(a.label, b.label)
}
