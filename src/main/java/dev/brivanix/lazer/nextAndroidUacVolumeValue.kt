/*
 * Computes the next volume value of an audio device from its advertised ranges, all in 1/256 dB.
 * Valid ranges are sorted, a step size is taken from the range around the current value, and the
 * target is snapped onto the first range grid at or beyond it. The outer bound is the fallback.
 */
package dev.brivanix.lazer

// One step moves at least 1 dB, so devices that advertise 1/256 dB resolution still change audibly.
private const val MINIMUM_STEP_DB256 = 256

/**
 * The value one step from current, in 1/256 dB, on the grid min + k * resolution of the advertised
 * subranges. A step that lands in a gap between subranges goes on to the nearest value beyond it,
 * and a step past the outer bound stops at that bound. Null when there are no usable ranges or the
 * current value already sits at the bound in that direction.
 */
internal fun nextAndroidUacVolumeValue(
    current: AndroidUacVolumeValue,
    ranges: List<AndroidUacVolumeRange>,
    direction: AndroidUacVolumeDirection,
): Int? {
    // Ranges with min above max are dropped; ascending order lets Up scan forward and Down scan
    // the reversed list.
    val usable = ranges.filter { it.minimumDb256 <= it.maximumDb256 }.sortedBy { it.minimumDb256 }
    if (usable.isEmpty()) return null
    val now = current.db256
    // The step follows the subrange holding the current value, or the nearest one below it.
    val stepRange = usable.lastOrNull { it.minimumDb256 <= now } ?: usable.first()
    // For example, a resolution of 1 gives a step of 256, while 384 stays 384.
    val step = maxOf(stepRange.resolutionDb256, MINIMUM_STEP_DB256)

    return when (direction) {
        AndroidUacVolumeDirection.Up -> {
            val target = now + step
            usable.firstNotNullOfOrNull { it.smallestAtOrAbove(target) }
                ?: usable.maxOf { it.maximumDb256 }.takeIf { it > now }
        }

        AndroidUacVolumeDirection.Down -> {
            val target = now - step
            usable.reversed().firstNotNullOfOrNull { it.largestAtOrBelow(target) }
                ?: usable.minOf { it.minimumDb256 }.takeIf { it < now }
        }
    }
}

/**
 * A resolution of 0 or below would divide by zero, so the grid falls back to 1.
 */
private fun AndroidUacVolumeRange.gridStep(): Int = resolutionDb256.coerceAtLeast(1)

private fun AndroidUacVolumeRange.smallestAtOrAbove(target: Int): Int? = when {
    target <= minimumDb256 -> minimumDb256
    target > maximumDb256 -> null
    else -> {
        // Ceiling division rounds up to the next grid point: min -2560, resolution 256, target
        // -300 gives (2260+255)/256 = 9 steps, so -256. coerceAtMost keeps an off-grid max from
        // being overshot.
        val steps = (target - minimumDb256 + gridStep() - 1) / gridStep()
        (minimumDb256 + steps * gridStep()).coerceAtMost(maximumDb256)
    }
}

/**
 * Truncating division rounds down instead: the same range and target give 8 steps, so -512.
 */
private fun AndroidUacVolumeRange.largestAtOrBelow(target: Int): Int? = when {
    target >= maximumDb256 -> maximumDb256
    target < minimumDb256 -> null
    else -> minimumDb256 + (target - minimumDb256) / gridStep() * gridStep()
}
