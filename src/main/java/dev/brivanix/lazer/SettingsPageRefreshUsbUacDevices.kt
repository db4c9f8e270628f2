/*
 * Lets a LazerScreenHost's refreshUsbUacDevices be passed around as a plain no-argument function.
 * Arity 0, the owner class, the method name and its JVM signature go to the reference base class.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class SettingsPageRefreshUsbUacDevices(
  receiver: Any?,
) : FunctionReferenceImpl(
  0,
  receiver,
  LazerScreenHost::class.java,
  "refreshUsbUacDevices",
  "refreshUsbUacDevices()V",
  0,
),
  Function0<Unit> {
  /**
   * Calls refreshUsbUacDevices, which requires a LazerScreenHost receiver or the cast throws.
   */
  override fun invoke() {
    (this.receiver as LazerScreenHost).refreshUsbUacDevices()
  }
}
