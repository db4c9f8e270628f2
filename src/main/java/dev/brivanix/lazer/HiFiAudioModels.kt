package dev.brivanix.lazer

/**
 * Bit-perfect is required only when no processing alters the samples; otherwise conversion to the
 * device format is allowed.
 */
fun resolvePcmPlaybackPolicy(
    bitPerfectRequested: Boolean,
    exclusiveRequested: Boolean,
    processingActive: Boolean,
    bufferDurationMillis: Int,
): PlaybackPolicy =
    if (bitPerfectRequested && !processingActive) {
        // Bit-perfect requested and no processing active
        PlaybackPolicy(
            directness = DirectnessPreference.RequireBitPerfect,
            fallback = OutputFallbackPolicy.Fail,
            bufferDurationMillis = bufferDurationMillis,
        )
    } else {
        // Either no bit-perfect requested OR processing required - allow playback with automatic format conversion
        PlaybackPolicy(
            directness = if (exclusiveRequested) {
                // Prefer bit-perfect if exclusive mode is requested
                DirectnessPreference.PreferBitPerfect
            } else {
                DirectnessPreference.PreferCompatibility
            },
            fallback = OutputFallbackPolicy.ConvertToDeviceFormat,
            bufferDurationMillis = bufferDurationMillis,
        )
    }

/**
 * Throws IllegalArgumentException for any policy the desktop ABI cannot express; returns 1 for
 * required bit-perfect and 0 otherwise.
 */
fun PlaybackPolicy.toNativePcmBitPerfectFlag(): Int {
    require(dsdOutput == DsdOutputPreference.FollowDevice) {
        "The desktop PCM ABI does not represent DSD output preference."
    }
    require(volume == PlaybackVolumePolicy.PreferHardware) {
        "The desktop PCM ABI does not represent software-volume policy."
    }

    return when (directness) {
        DirectnessPreference.RequireBitPerfect -> {
            require(fallback == OutputFallbackPolicy.Fail) {
                "Required bit-perfect PCM cannot silently fall back."
            }
            1
        }
        DirectnessPreference.PreferBitPerfect,
        DirectnessPreference.PreferCompatibility -> {
            require(fallback == OutputFallbackPolicy.ConvertToDeviceFormat) {
                "This desktop PCM backend only supports device-format conversion fallback."
            }
            0
        }
    }
}

enum class DirectnessPreference { RequireBitPerfect, PreferBitPerfect, PreferCompatibility }

/**
 * What happens when the device cannot take the stream's format as it is.
 */
enum class OutputFallbackPolicy { Fail, ConvertToDeviceFormat }

enum class DsdOutputPreference { FollowDevice }

enum class PlaybackVolumePolicy { PreferHardware }

/**
 * DSD output and volume default to the only forms the desktop PCM ABI can express.
 */
data class PlaybackPolicy(
    val directness: DirectnessPreference,
    val fallback: OutputFallbackPolicy,
    val bufferDurationMillis: Int,
    val dsdOutput: DsdOutputPreference = DsdOutputPreference.FollowDevice,
    val volume: PlaybackVolumePolicy = PlaybackVolumePolicy.PreferHardware,
)
