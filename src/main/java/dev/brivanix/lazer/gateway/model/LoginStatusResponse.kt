/*
 * Serializable login status reply: an integer code that defaults to zero, plus optional data.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginStatusResponse(
  val code: Int = 0,
  val data: LoginStatusData? = null,
)
