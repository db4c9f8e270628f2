/*
 * Exposes updateReplayGainMode on a bound receiver as a one-argument function taking a
 * LazerReplayGainMode. The base class gets arity 1 and a signature naming that parameter type, and
 * the receiver is checked only by the cast in invoke.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class SettingsPageUpdateReplayGainMode(
  receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  LazerGatewayController::class.java,
  "updateReplayGainMode",
  "updateReplayGainMode(Ldev/brivanix/lazer/LazerReplayGainMode;)V",
  0,
),
  Function1<LazerReplayGainMode, Unit> {
  /**
   * Passes the chosen mode to updateReplayGainMode. The receiver must be a LazerGatewayController.
   */
  override fun invoke(mode: LazerReplayGainMode) {
    (this.receiver as LazerGatewayController).updateReplayGainMode(mode)
  }
}
