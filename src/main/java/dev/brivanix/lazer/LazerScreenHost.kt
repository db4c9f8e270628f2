package dev.brivanix.lazer

/**
 * What the screens ask of the platform around them: the USB audio devices and volume, and the
 * local audio library's folder.
 */
internal interface LazerScreenHost {
    fun refreshUsbUacDevices()

    fun readUsbUacVolume()

    fun pickLocalAudioLibraryRoot()

    fun rescanLocalAudioLibrary()
}
