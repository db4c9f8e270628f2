/*
 * Builds one name-keyed lookup table per resource kind and exposes each as a read-only extension
 * property on Res. Each private map is filled inside `lazy`, so filling runs once, on the first
 * read of the matching property. The drawable map is filled by
 * _collectCommonMainDrawable0Resources. The string, string-array, plural and font maps get no
 * entries in their blocks. Each public property returns the same map instance typed as `Map`, so
 * callers cannot add entries through it.
 */
package lazer.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are bare resource names, for example "compose_multiplatform", rather than file paths.
 */
private val allDrawableResourcesMap: MutableMap<kotlin.String, DrawableResource> by lazy {
    mutableMapOf<kotlin.String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesMap

/**
 * The `apply` block is empty, so allStringResources yields an empty map.
 */
private val allStringResourcesMap: MutableMap<kotlin.String, StringResource> by lazy {
    mutableMapOf<kotlin.String, StringResource>().apply {
    }
}
public val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesMap

private val allStringArrayResourcesMap: MutableMap<kotlin.String, StringArrayResource> by lazy {
    mutableMapOf<kotlin.String, StringArrayResource>().apply {
    }
}
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesMap

private val allPluralStringResourcesMap: MutableMap<kotlin.String, PluralStringResource> by lazy {
    mutableMapOf<kotlin.String, PluralStringResource>().apply {
    }
}
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesMap

private val allFontResourcesMap: MutableMap<kotlin.String, FontResource> by lazy {
    mutableMapOf<kotlin.String, FontResource>().apply {
    }
}
public val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesMap
