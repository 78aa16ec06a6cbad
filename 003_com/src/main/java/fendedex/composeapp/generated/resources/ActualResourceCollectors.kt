/*
 * Keeps lookup maps with string keys for each Compose resource kind, each built lazily on first
 * read by passing a fresh mutable map to a collector function, and exposes them as read-only
 * extension properties on Res. Only the drawable, string and font maps call a collector.
 */
package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate builds the map at most once, even when first read from several threads, and
 * every later read returns that same instance.
 */
private val drawableResourceMap: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

private val stringResourceMap: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}

/**
 * No collector is called, so this map and the plural one below always stay empty.
 */
private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

private val fontResourceMap: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
