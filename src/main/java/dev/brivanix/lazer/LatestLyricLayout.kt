/*
 * Mutable holder for the most recent text layout result, initially null.
 */
package dev.brivanix.lazer

import androidx.compose.ui.text.TextLayoutResult

internal class LatestLyricLayout {
    var value: TextLayoutResult? = null
}
