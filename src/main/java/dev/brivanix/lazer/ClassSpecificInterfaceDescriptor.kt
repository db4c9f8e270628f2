/*
 * Holds one class-specific interface descriptor as its offset, length, subtype and raw bytes.
 */
package dev.brivanix.lazer

internal data class ClassSpecificInterfaceDescriptor(
    val offset: Int,
    val length: Int,
    val subtype: Int,
    val bytes: ByteArray
)
