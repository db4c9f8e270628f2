package dev.brivanix.lazer

/**
 * QR login steps: the service answers 801 while waiting for a scan, 802 once scanned, 800 when the
 * code has expired.
 */
enum class LazerQrLoginState { IDLE, CREATING, WAITING_FOR_SCAN, WAITING_FOR_CONFIRMATION, EXPIRED, ERROR }
