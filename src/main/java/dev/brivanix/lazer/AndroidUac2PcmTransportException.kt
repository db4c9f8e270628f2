/*
 * Exception carrying a numeric error code and a recoverability flag.
 */
package dev.brivanix.lazer

class AndroidUac2PcmTransportException(
  val errorCode: Int,
  val isRecoverable: Boolean,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
