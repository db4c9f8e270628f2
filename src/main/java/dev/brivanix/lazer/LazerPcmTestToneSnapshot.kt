package dev.brivanix.lazer

/**
 * Defaults mean no test tone has run. Route and mixer fields stay null until the output reports
 * them.
 */
data class LazerPcmTestToneSnapshot(
    val status: LazerPcmTestToneStatus = LazerPcmTestToneStatus.Idle,
    val requestedFormat: LazerPcmTestFormat? = null,
    val route: String? = null,
    val mixerPreference: LazerMixerPreferenceStatus? = null,
    val mixerReportsBitPerfectBehavior: Boolean? = null,
    val errorMessageKey: String? = null,
    val underrunCount: Int = 0,
)
