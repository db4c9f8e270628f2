/*
 * Names thirteen speaker positions as enum constants, followed by a final Unknown member.
 */
package dev.brivanix.lazer

public enum class AudioChannel {
    FrontLeft,
    FrontRight,
    FrontCenter,
    LowFrequency,
    SideLeft,
    SideRight,
    BackLeft,
    BackRight,
    BackCenter,
    TopFrontLeft,
    TopFrontRight,
    TopBackLeft,
    TopBackRight,
    Unknown
}
