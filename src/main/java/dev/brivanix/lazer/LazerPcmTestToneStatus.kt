/*
 * The status values a test-tone snapshot can carry.
 */
package dev.brivanix.lazer

/**
 * Completed also covers a cancelled tone; Failed carries an error message key in the snapshot.
 */
enum class LazerPcmTestToneStatus {
    Idle,
    Starting,
    Playing,
    Completed,
    Failed,
}
