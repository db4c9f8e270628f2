/*
 * Holds compile-time string constants: a short commit, its full hash and time.
 */
package dev.brivanix.lazer

object LazerBuildInfo {
  const val commit = "89dd616"
  const val commitHash = "89dd6165df638f826e6520ab9457834ddb51a4d0"
  const val commitTime = "2026-10-11T01:13:12+08:00"
}
