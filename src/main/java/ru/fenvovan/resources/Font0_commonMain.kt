/*
 * Declares four font resources, each a lazily built FontResource that points to a .ttf file under
 * the module's resource directory. A collector registers all four by name in a map supplied by the
 * caller. The collector reads every lazy property, so one call creates all four.
 */
package ru.fenvovan.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@OptIn(ExperimentalResourceApi::class)
private const val MD: String = "composeResources/ru.fenvovan.resources/"

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each key is the part after "font:" in that resource's id, for example font:inter_bold.
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
}

public val Res.font.inter_bold: FontResource by lazy {
      // This holds one ResourceItem with no qualifiers, so that item is the only variant of the
      // font.
      FontResource("font:inter_bold", setOf(
          ResourceItem(setOf(), "${MD}font/inter_bold.ttf", -1L, -1L),
      ))
    }

public val Res.font.inter_medium: FontResource by lazy {
      FontResource("font:inter_medium", setOf(
          ResourceItem(setOf(), "${MD}font/inter_medium.ttf", -1L, -1L),
      ))
    }

public val Res.font.inter_regular: FontResource by lazy {
      FontResource("font:inter_regular", setOf(
          ResourceItem(setOf(), "${MD}font/inter_regular.ttf", -1L, -1L),
      ))
    }

public val Res.font.inter_semibold: FontResource by lazy {
      FontResource("font:inter_semibold", setOf(
          ResourceItem(setOf(), "${MD}font/inter_semibold.ttf", -1L, -1L),
      ))
    }
