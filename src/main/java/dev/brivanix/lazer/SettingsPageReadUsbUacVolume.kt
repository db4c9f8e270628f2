/*
 * Wraps a LazerScreenHost as a zero-argument function value that calls readUsbUacVolume, recording
 * the owner class, method name and JVM signature in the reference base class.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class SettingsPageReadUsbUacVolume(
  receiver: Any?,
) : FunctionReferenceImpl(
  0,
  receiver,
  LazerScreenHost::class.java,
  "readUsbUacVolume",
  "readUsbUacVolume()V",
  0,
),
  Function0<Unit> {
  /**
   * Calls readUsbUacVolume, which requires a LazerScreenHost receiver.
   */
  override fun invoke() {
    (this.receiver as LazerScreenHost).readUsbUacVolume()
  }
}
