/*
 * Runs biquad filtering one sample at a time, keeping separate two-sample input and output
 * histories for each channel index.
 */
package dev.brivanix.lazer

internal class FloatBiquadState(channels: Int) {
    private val x1 = DoubleArray(channels)
    private val x2 = DoubleArray(channels)
    private val y1 = DoubleArray(channels)
    private val y2 = DoubleArray(channels)

    fun process(coefficients: FloatBiquadCoefficients, input: Double, channel: Int): Double {
        val output = coefficients.b0 * input + coefficients.b1 * x1[channel] + coefficients.b2 * x2[channel] - coefficients.a1 * y1[channel] - coefficients.a2 * y2[channel]
        // Older history shifts first, so x2 and y2 take the previous values before x1 and y1 are
        // overwritten.
        x2[channel] = x1[channel]; x1[channel] = input; y2[channel] = y1[channel]; y1[channel] = output
        return output
    }
}
