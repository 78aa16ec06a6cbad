/*
 * Declares the Montserrat font weights as lazily created extension properties on Res.font, each a
 * FontResource pairing a "font:" id with one TTF path under the module's composeResources
 * directory. A font is built on first access and the same object is returned afterwards.
 */
@file:OptIn(InternalResourceApi::class)

package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The annotation applies to the generated delegate field rather than the property itself.
 */
@delegate:InternalResourceApi
internal val Res.font.Montserrat_Bold: FontResource by lazy {
      // One unqualified ResourceItem, so every configuration gets the same TTF.
      FontResource(
    "font:Montserrat_Bold", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/font/Montserrat-Bold.ttf", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.font.Montserrat_ExtraBold: FontResource by lazy {
      FontResource(
    "font:Montserrat_ExtraBold", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/font/Montserrat-ExtraBold.ttf", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.font.Montserrat_Regular: FontResource by lazy {
      FontResource(
    "font:Montserrat_Regular", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/font/Montserrat-Regular.ttf", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.font.Montserrat_SemiBold: FontResource by lazy {
      // Same shape as the other three weights; only the id and file name differ.
      FontResource(
    "font:Montserrat_SemiBold", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/font/Montserrat-SemiBold.ttf", -1, -1),
    )
  )
}
