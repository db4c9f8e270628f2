/*
 * Three-state capability flag that keeps a not-yet-known state apart from a definite unsupported
 * or supported answer.
 */
package dev.brivanix.lazer

enum class CapabilitySupport {
    Unknown,
    Unsupported,
    Supported;
}
