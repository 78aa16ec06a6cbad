/*
 * Declares each drawable as a lazily built DrawableResource hung off Res.drawable, each pointing
 * at one file under the MD prefix. Each resource gets an id of the form "drawable:<name>" and
 * exactly one ResourceItem with an empty qualifier set, so one file serves every configuration.
 * The collector function at the end reads every property, which creates each lazy value, and
 * ActualResourceCollectors calls it once to fill the drawable map.
 */
@file:OptIn(InternalResourceApi::class)

package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must match the prefix Res uses in readBytes and getUri; for example, Discord_Logo_Blurple
 * resolves to
 * "composeResources/fendedex.composeapp.generated.resources/drawable/Discord-Logo-Blurple.png".
 */
private const val MD: String = "composeResources/fendedex.composeapp.generated.resources/"

@delegate:ResourceContentHash(hash = -363210626)
internal val Res.drawable.Discord_Logo_Blurple: DrawableResource by 
    lazy { DrawableResource("drawable:Discord_Logo_Blurple", setOf(
        ResourceItem(setOf(), "${MD}drawable/Discord-Logo-Blurple.png", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1609876031)
internal val Res.drawable.Discord_Symbol_Blurple: DrawableResource by 
    lazy { DrawableResource("drawable:Discord_Symbol_Blurple", setOf(
        ResourceItem(setOf(), "${MD}drawable/Discord-Symbol-Blurple.png", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1479145194)
internal val Res.drawable.bkground_blurred: DrawableResource by 
    lazy { DrawableResource("drawable:bkground_blurred", setOf(
        ResourceItem(setOf(), "${MD}drawable/bkground_blurred.png", -1, -1),
    )) }

/**
 * This entry points at an .xml file, while the others point at .png files.
 */
@delegate:ResourceContentHash(hash = 470159096)
internal val Res.drawable.compose_multiplatform: DrawableResource by 
    lazy { DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1763200474)
internal val Res.drawable.groo_contemplating: DrawableResource by 
    lazy { DrawableResource("drawable:groo_contemplating", setOf(
        ResourceItem(setOf(), "${MD}drawable/groo_contemplating.png", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1237465498)
internal val Res.drawable.gt_league_hub_logo: DrawableResource by 
    lazy { DrawableResource("drawable:gt_league_hub_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/gt_league_hub_logo.png", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("Discord_Logo_Blurple", Res.drawable.Discord_Logo_Blurple)
  map.put("Discord_Symbol_Blurple", Res.drawable.Discord_Symbol_Blurple)
  map.put("bkground_blurred", Res.drawable.bkground_blurred)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("groo_contemplating", Res.drawable.groo_contemplating)
  map.put("gt_league_hub_logo", Res.drawable.gt_league_hub_logo)
}
