/*
 * Five named outcomes for a mixer preference, with no data or behaviour attached.
 */
package dev.brivanix.lazer

enum class LazerMixerPreferenceStatus {
    NotAvailable,
    NoExactMatch,
    NotBitPerfect,
    Accepted,
    Rejected,
}
