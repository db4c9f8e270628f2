/*
 * Renders a fixed, untranslated label string on a Material Surface, in the theme's small label
 * style with extra letter spacing; callers place it through the optional modifier.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small padded, bold "DEBUG" label. */
@Composable
internal fun DebugLabel(modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, not the Text, so placement and sizing apply to
    // the whole padded background.
    Surface(modifier = modifier) {
        Text(
            "DEBUG",
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
