/*
 * Entry point to this module's bundled resources: readBytes and getUri put the module's resource
 * directory in front of a relative path. The nested objects are receivers that extensions such as
 * Res.font.inter_bold attach to.
 */
package ru.fenvovan.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  @OptIn(ExperimentalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ru.fenvovan.resources/$path")

  @OptIn(ExperimentalResourceApi::class)
  fun getUri(path: String): String = getResourceUri("composeResources/ru.fenvovan.resources/$path")

  internal object string 

  internal object array 

  internal object plurals 

  object font 

  object drawable 

}
