package dev.brivanix.lazer

import kotlinx.coroutines.flow.StateFlow

/**
 * What the screens ask of the platform around them: the USB audio devices and volume, and the
 * local audio library's folder and single audio files.
 */
internal interface LazerScreenHost {
    fun refreshUsbUacDevices()

    fun readUsbUacVolume()

    /** Moves the selected device's volume one step up or down and publishes what it then reads. */
    fun stepUsbUacVolume(increase: Boolean)

    /** Asks to play straight to the device with this id; null turns direct output off. */
    fun setUsbUacDirectOutput(deviceId: String?)

    /** The selected device's volume as last read, published by readUsbUacVolume and stepUsbUacVolume. */
    val usbUacVolume: StateFlow<LazerUsbUacVolumeSnapshot>

    fun pickLocalAudioLibraryRoot()

    fun rescanLocalAudioLibrary()

    /** Lets the user pick audio files; the files read and the counts of those left out go to onResult. */
    fun pickLocalAudioFiles(onResult: (LazerLocalAudioPickerResult) -> Unit)
}
