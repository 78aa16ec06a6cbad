/*
 * Declares the module's drawable resources as lazily created extension properties on Res.drawable,
 * each wrapping one DrawableResource that pairs a "drawable:" id with a single file path under the
 * module's composeResources directory. Code reaches an image through these properties, and the
 * resource object is made on first access and then reused.
 */
@file:OptIn(InternalResourceApi::class)

package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The annotation targets the lazy delegate's backing field; the file-level OptIn lets the bodies
 * call the internal resource API.
 */
@delegate:InternalResourceApi
internal val Res.drawable.Discord_Logo_Blurple: DrawableResource by lazy {
      // An empty qualifier set means this one file serves every locale, theme and density; -1
      // offset and size mean the whole file is read.
      DrawableResource(
    "drawable:Discord_Logo_Blurple", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/Discord-Logo-Blurple.png", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.drawable.Discord_Symbol_Blurple: DrawableResource by lazy {
      DrawableResource(
    "drawable:Discord_Symbol_Blurple", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/Discord-Symbol-Blurple.png", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.drawable.bkground_blurred: DrawableResource by lazy {
      DrawableResource(
    "drawable:bkground_blurred", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/bkground_blurred.png", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The only vector XML here; the other entries point at PNG files.
      DrawableResource(
    "drawable:compose_multiplatform", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    )
  )
}

@delegate:InternalResourceApi
internal val Res.drawable.groo_contemplating: DrawableResource by lazy {
      DrawableResource(
    "drawable:groo_contemplating", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/groo_contemplating.png", -1, -1),
    )
  )
}

/**
 * The property name uses underscores, while some file names on disk use hyphens.
 */
@delegate:InternalResourceApi
internal val Res.drawable.gt_league_hub_logo: DrawableResource by lazy {
      DrawableResource(
    "drawable:gt_league_hub_logo", setOf(
      ResourceItem(setOf(), "composeResources/fendedex.composeapp.generated.resources/drawable/gt_league_hub_logo.png", -1, -1),
    )
  )
}
