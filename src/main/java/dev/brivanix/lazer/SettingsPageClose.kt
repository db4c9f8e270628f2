/*
 * Turns a bound receiver into a no-argument callback for closing settings. The receiver is kept
 * untyped and cast on each call, so a mismatch shows only when the callback is invoked.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class SettingsPageClose(
  receiver: Any?,
) : FunctionReferenceImpl(
  0,
  receiver,
  LazerGatewayController::class.java,
  "closeSettings",
  "closeSettings()V",
  0,
),
  Function0<Unit> {
  /**
   * Calls closeSettings, which requires a LazerGatewayController receiver.
   */
  override fun invoke() {
    (this.receiver as LazerGatewayController).closeSettings()
  }
}
