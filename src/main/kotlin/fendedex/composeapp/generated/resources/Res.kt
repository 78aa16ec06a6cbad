/*
 * Res is the root object: readBytes and getUri prepend the same base path as the MD constants, and
 * the empty nested objects serve as receivers for the resource extension properties.
 */
package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * This is a suspend function, so it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray = 
      org.jetbrains.compose.resources.readResourceBytes("composeResources/fendedex.composeapp.generated.resources/$path")

  public fun getUri(path: String): String = 
      org.jetbrains.compose.resources.getResourceUri("composeResources/fendedex.composeapp.generated.resources/$path")

  internal object drawable
  internal object string
  internal object array
  internal object plurals
  internal object font
}
