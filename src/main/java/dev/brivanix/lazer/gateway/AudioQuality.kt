/*
 * The service is sent each name in lower case as its level parameter.
 */
package dev.brivanix.lazer.gateway

/**
 * Stream quality levels, lowest first.
 */
enum class AudioQuality {
    STANDARD,
    HIGHER,
    EXHIGH,
    LOSSLESS,
    HIRES,
}
