package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LazerAppKtSettingsPage111111(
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
