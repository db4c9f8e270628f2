/*
 * Moves a queue row vertically by its drag offset. While the row is lifted, it also clips the row
 * to a 16 dp rounded shape and gives it a shadow elevation of 10 pixels.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class ReorderableQueueLayerStyle(
  private val translation: Float,
  private val lifted: Boolean
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(layer: GraphicsLayerScope) {
    layer.translationY = translation
    if ((lifted)) {
      layer.clip = true
      layer.shape = RoundedCornerShape(16.dp)
      layer.shadowElevation = 10f
    }
  }
}
