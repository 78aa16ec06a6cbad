/*
 * Declares four Montserrat weights as lazily built FontResource properties on Res.font, each
 * backed by one .ttf file with no qualifiers. The collector function registers each one under its
 * property name, and ActualResourceCollectors calls it once to build the font map.
 */
@file:OptIn(InternalResourceApi::class)

package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This private copy of the prefix sits apart from Res and the drawable file, so changing the base
 * path means editing all three.
 */
private const val MD: String = "composeResources/fendedex.composeapp.generated.resources/"

@delegate:ResourceContentHash(hash = -1495125941)
internal val Res.font.Montserrat_Bold: FontResource by lazy { 
      FontResource("font:Montserrat_Bold", setOf(
      ResourceItem(setOf(), "${MD}font/Montserrat-Bold.ttf", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1378661725)
internal val Res.font.Montserrat_ExtraBold: FontResource by lazy { 
      FontResource("font:Montserrat_ExtraBold", setOf(
      ResourceItem(setOf(), "${MD}font/Montserrat-ExtraBold.ttf", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = 1742628788)
internal val Res.font.Montserrat_Regular: FontResource by lazy { 
      FontResource("font:Montserrat_Regular", setOf(
      ResourceItem(setOf(), "${MD}font/Montserrat-Regular.ttf", -1, -1),
    )) }

@delegate:ResourceContentHash(hash = -1589358074)
internal val Res.font.Montserrat_SemiBold: FontResource by lazy { 
      FontResource("font:Montserrat_SemiBold", setOf(
      ResourceItem(setOf(), "${MD}font/Montserrat-SemiBold.ttf", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("Montserrat_Bold", Res.font.Montserrat_Bold)
  map.put("Montserrat_ExtraBold", Res.font.Montserrat_ExtraBold)
  map.put("Montserrat_Regular", Res.font.Montserrat_Regular)
  map.put("Montserrat_SemiBold", Res.font.Montserrat_SemiBold)
}
