/*
 * Lists the four ways a user can sign in.
 */
package dev.brivanix.lazer

enum class LazerLoginMethod { CAPTCHA, PASSWORD, COOKIE, QR_CODE }
