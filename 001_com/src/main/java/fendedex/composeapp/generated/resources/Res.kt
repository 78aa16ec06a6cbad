package fendedex.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  /**
   * Reads the bytes of a resource, with the path relative to this module's resource directory
   */
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/fendedex.composeapp.generated.resources/" + path)

  /**
   * Empty namespaces that the generated drawable and font properties attach to.
   */
  object drawable

  object font
}
