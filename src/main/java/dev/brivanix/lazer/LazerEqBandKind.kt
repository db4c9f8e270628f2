/*
 * Filter shapes a LazerEqBand can take; a band defaults to Peak.
 */
package dev.brivanix.lazer

enum class LazerEqBandKind {
    Peak,
    LowShelf,
    HighShelf,
    LowPass,
    HighPass,
    Notch,
    AllPass,
}
