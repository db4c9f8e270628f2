/*
 * Copies the cookie under a translated label, and sets the flag only after the suspending copy
 * returns.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyCookieAndMark(
    clipboard: Clipboard,
    cookie: String,
    cookieCopied: MutableState<Boolean>
) {
    copyTextToClipboard(clipboard, cookie, "login.cookie.label".tr())
    cookieCopied.value = true
}
