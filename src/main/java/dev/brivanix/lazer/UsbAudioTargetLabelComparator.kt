package dev.brivanix.lazer

private class UsbAudioTargetLabelComparator : Comparator<LazerUsbAudioTargetOption> {
    /**
     * Orders by label alone, so equal labels compare as equal.
     */
    override fun compare(a: LazerUsbAudioTargetOption, b: LazerUsbAudioTargetOption): Int = compareValues(a.label, b.label)
}

/** The targets in label order, as the settings list shows them. */
internal fun List<LazerUsbAudioTargetOption>.sortedByTargetLabel(): List<LazerUsbAudioTargetOption> =
    sortedWith(UsbAudioTargetLabelComparator())
