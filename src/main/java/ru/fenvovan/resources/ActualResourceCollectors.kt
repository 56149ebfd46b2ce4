/*
 * Builds a name-to-resource map for each resource kind as a lazy extension on Res. The drawable
 * and font maps are filled by collector functions when first read, and the string, string-array
 * and plural maps stay empty. LinkedHashMap keeps the order in which the collectors insert the
 * keys.
 */
package ru.fenvovan.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // The lazy delegate runs the collector only once, on the first read, and every later read
    // shares that same map.
    LinkedHashMap<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) }
}

@ExperimentalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    LinkedHashMap<String, StringResource>()
}

@ExperimentalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    LinkedHashMap<String, StringArrayResource>()
}

@ExperimentalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    LinkedHashMap<String, PluralStringResource>()
}

@ExperimentalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    LinkedHashMap<String, FontResource>().apply { _collectCommonMainFont0Resources(this) }
}
