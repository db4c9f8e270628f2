package dev.brivanix.lazer

import androidx.activity.ComponentActivity

/**
 * The screen host of the Android app, bound to the activity that shows the screens.
 */
internal class AndroidScreenHost(val activity: ComponentActivity) : LazerScreenHost {
    override fun refreshUsbUacDevices() {
        TODO("USB audio: issue 9")
    }

    override fun readUsbUacVolume() {
        TODO("USB audio: issue 9")
    }

    override fun pickLocalAudioLibraryRoot() {
        TODO("local audio library: issue 8")
    }

    override fun rescanLocalAudioLibrary() {
        TODO("local audio library: issue 8")
    }

    fun enumerateUsbUacDevices(): List<LazerUsbUacDeviceOption> = TODO("USB audio: issue 9")

    fun requestUsbUacDirectOutputPermission(request: AndroidUsbUacDirectOutputRequest) {
        TODO("USB audio: issue 9")
    }

    fun publishUsbUacDirectOutput(snapshot: LazerUsbUacDirectOutputSnapshot) {
        TODO("USB audio: issue 9")
    }

    fun publishUsbUacVolume(snapshot: LazerUsbUacVolumeSnapshot) {
        TODO("USB audio: issue 9")
    }
}
