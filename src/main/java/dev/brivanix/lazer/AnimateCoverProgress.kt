/*
 * Animates a shared cover progress value to 1 when open or 0 when closed, over 420 ms with
 * LazerMotionEasing.
 */
package dev.brivanix.lazer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCoverProgress(coverProgress: Animatable<Float, AnimationVector1D>, coverOpen: Boolean) {
    // Suspends until the target is reached; a later animateTo on the same Animatable cancels this
    // call.
    coverProgress.animateTo(
        targetValue = if (coverOpen) 1f else 0f,
        animationSpec = tween(420, easing = LazerMotionEasing)
    )
}
