/*
 * Distinguishes little-endian from big-endian byte order as two enum values.
 */
package dev.brivanix.lazer

public enum class AudioByteOrder {
    LittleEndian, BigEndian,
}
