/*
 * Turns one equalizer band and a sample rate into normalized second-order filter coefficients.
 * forBand first clamps the frequency and q. It then derives the angle w0, its cosine, the
 * bandwidth term alpha and a linear amplitude, picks numerator and denominator terms by band kind,
 * and divides all of them by a0. FloatBiquadState reads the five stored values on every sample.
 */
package dev.brivanix.lazer

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fields are already divided by a0, so the leading denominator term is 1 and is not stored.
 */
internal data class FloatBiquadCoefficients(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double) {
    companion object {
        fun forBand(band: LazerEqBand, sampleRateHz: Int): FloatBiquadCoefficients? {
            // A non-positive rate or frequency yields null rather than coefficients.
            if (sampleRateHz <= 0 || band.frequencyHz <= 0.0) return null
            // Keeps the frequency just under half the rate: at 48000 Hz the cap is 23760 Hz, so a
            // 30000 Hz band is computed at 23760 Hz.
            val frequency = band.frequencyHz.coerceIn(10.0, sampleRateHz * 0.495)
            val q = band.q.coerceIn(0.1, 10.0)
            val w0 = 2.0 * PI * frequency / sampleRateHz
            val cosW0 = cos(w0)
            val alpha = sin(w0) / (2.0 * q)
            // Gain in decibels over 40 gives the square root of the power ratio, so 6 dB gives
            // about 1.41. At 0 dB the amplitude is 1, which makes the Peak numerator equal its
            // denominator, so audio passes unchanged.
            val amplitude = 10.0.pow(band.gainDb / 40.0)
            val b0: Double
            val b1: Double
            val b2: Double
            val a0: Double
            val a1: Double
            val a2: Double
            when (band.kind) {
                LazerEqBandKind.Peak -> {
                    b0 = 1.0 + alpha * amplitude
                    b1 = -2.0 * cosW0
                    b2 = 1.0 - alpha * amplitude
                    a0 = 1.0 + alpha / amplitude
                    a1 = -2.0 * cosW0
                    a2 = 1.0 - alpha / amplitude
                }
                LazerEqBandKind.LowShelf -> {
                    val root = sqrt(amplitude)
                    // Shelf branches ignore q; beta is 2·√amplitude times a fixed alpha of
                    // sin(w0)/2·√2.
                    val beta = 2.0 * root * (sin(w0) / 2.0 * sqrt(2.0))
                    b0 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0) * cosW0 + beta)
                    b1 = 2.0 * amplitude * ((amplitude - 1.0) - (amplitude + 1.0) * cosW0)
                    b2 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0) * cosW0 - beta)
                    a0 = (amplitude + 1.0) + (amplitude - 1.0) * cosW0 + beta
                    a1 = -2.0 * ((amplitude - 1.0) + (amplitude + 1.0) * cosW0)
                    a2 = (amplitude + 1.0) + (amplitude - 1.0) * cosW0 - beta
                }
                LazerEqBandKind.HighShelf -> {
                    val root = sqrt(amplitude)
                    val beta = 2.0 * root * (sin(w0) / 2.0 * sqrt(2.0))
                    b0 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0) * cosW0 + beta)
                    b1 = -2.0 * amplitude * ((amplitude - 1.0) + (amplitude + 1.0) * cosW0)
                    b2 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0) * cosW0 - beta)
                    a0 = (amplitude + 1.0) - (amplitude - 1.0) * cosW0 + beta
                    a1 = 2.0 * ((amplitude - 1.0) - (amplitude + 1.0) * cosW0)
                    a2 = (amplitude + 1.0) - (amplitude - 1.0) * cosW0 - beta
                }
                LazerEqBandKind.LowPass -> {
                    b0 = (1.0 - cosW0) / 2.0
                    b1 = 1.0 - cosW0
                    b2 = b0
                    a0 = 1.0 + alpha
                    a1 = -2.0 * cosW0
                    a2 = 1.0 - alpha
                }
                LazerEqBandKind.HighPass -> {
                    b0 = (1.0 + cosW0) / 2.0
                    b1 = -(1.0 + cosW0)
                    b2 = b0
                    a0 = 1.0 + alpha
                    a1 = -2.0 * cosW0
                    a2 = 1.0 - alpha
                }
                LazerEqBandKind.Notch -> {
                    b0 = 1.0
                    b1 = -2.0 * cosW0
                    b2 = 1.0
                    a0 = 1.0 + alpha
                    a1 = -2.0 * cosW0
                    a2 = 1.0 - alpha
                }
                // The numerator is the denominator in reverse order, so magnitude stays flat and
                // only phase changes.
                LazerEqBandKind.AllPass -> {
                    b0 = 1.0 - alpha
                    b1 = -2.0 * cosW0
                    b2 = 1.0 + alpha
                    a0 = b2
                    a1 = b1
                    a2 = b0
                }
            }
            // Guards the division below: an a0 of zero returns null.
            if (a0 == 0.0) return null
            return FloatBiquadCoefficients(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
    }
}
