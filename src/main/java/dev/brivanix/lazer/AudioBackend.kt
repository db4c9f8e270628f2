/*
 * Enumerates the audio backends by name, with Unknown as one more member.
 */
package dev.brivanix.lazer

public enum class AudioBackend {
    WasapiShared, WasapiExclusive, Asio, CoreAudio, Alsa, AndroidAudio, AndroidUsb,
    IosCoreAudio, NetworkRenderer, Unknown,
}
