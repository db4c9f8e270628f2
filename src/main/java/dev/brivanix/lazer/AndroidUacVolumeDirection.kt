package dev.brivanix.lazer

/** Relative volume movement direction. */
enum class AndroidUacVolumeDirection {
    /**
     * Relative steps only; this type carries no absolute target level.
     */
    Down,
    Up,
}
