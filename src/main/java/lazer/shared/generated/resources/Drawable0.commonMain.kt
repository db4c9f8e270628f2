/*
 * Declares the single drawable resource for compose-multiplatform.xml and registers it by name in
 * a caller-supplied drawable map.
 */
package lazer.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix matches the one Res.readBytes and Res.getUri prepend.
 */
private const val MD: String = "composeResources/lazer.shared.generated.resources/"
internal val Res.drawable.compose_multiplatform : DrawableResource by lazy {
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

/**
 * Collects all resources from the "commonMain" source set in [allDrawableResourcesMap].
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading the property here runs its lazy initializer, so the resource is built on the first
  // fill.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
