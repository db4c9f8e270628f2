package dev.brivanix.lazer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Clears focus, and so dismisses the keyboard, on the first down of any tap seen in the
 * Initial pass, then waits until every pointer is up.
 */
internal suspend fun AwaitPointerEventScope.releaseKeyboardOnAnyTap(focusManager: FocusManager) {
    // The Initial pass sees the down before children do, so focus clears even when a child handles
    // the tap.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    focusManager.clearFocus()

    while (true) {
        // Nothing is consumed here, so children still receive the whole tap.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.none { change -> change.pressed }) return
    }
}
