/*
 * Builds one name-keyed map per resource kind and exposes each as an extension property on Res.
 * Each map is filled inside its own lazy block the first time it is read, and every later read
 * returns that same instance. Only the drawable and font blocks call a collector function; the
 * string, string-array and plural maps get no entries and so stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * A plain lazy is synchronized by default, so the collector runs at most once even if two threads
 * read the map together.
 */
private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Delegating to a top-level Lazy means every read through Res shares one map rather than
 * rebuilding it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

/**
 * Nothing is collected here, so any lookup by name returns null.
 */
private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
    val map = mutableMapOf<String, StringResource>()
    map
}

internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
