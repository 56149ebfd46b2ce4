package ru.fenvovan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.fenvovan.domain.ComponentDefinition

/**
 * Every element of items must be a ComponentDefinition, or the cast below throws
 * ClassCastException.
 */
class ComponentItem(private val items: List<Any?>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which of the scope and index arguments changed since the last composition
        var dirty = changed
        // If the caller did not report whether scope changed, it is compared here: 4 means
        // changed, 2 means unchanged.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for index uses the next bit pair: 32 means changed, 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Mask 147 covers the scope pair, the index pair and bit 1. A result of 146 means neither
        // argument changed, so the item is skipped unless the composer forces execution.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The cast throws ClassCastException if the element is not a ComponentDefinition.
            val definition = items[index] as ComponentDefinition
            composer.startReplaceGroup(-162257736)
            sourceInformation(
                composer,
                "CN(definition)*939@78439L23,939@78404L58,940@78540L23,940@78505L58,941@78601L31,942@78669L34,943@78750L137,943@78720L167,946@78935L4026,946@78904L4057:App.kt#ovb70z"
            )
            // Keying by typeId gives a fresh collapsed flag when a different component type lands
            // in this slot.
            val expandedKeys = arrayOf<Any?>(definition.typeId)
            sourceInformationMarkerStart(composer, -420879035, "CC(remember):App.kt#9igjgp")
            var expandedInit = composer.rememberedValue()
            if (expandedInit === Composer.Empty) {
                // The factory object is remembered once, so the same initializer instance is
                // passed on every recomposition.
                expandedInit = ExpandedStateFactory
                composer.updateRememberedValue(expandedInit)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val expanded = rememberSaveable(
                expandedKeys,
                expandedInit as () -> MutableState<Boolean>,
                composer,
                48
            ) as MutableState<Boolean>
            val parametersExpandedKeys = arrayOf<Any?>(definition.typeId)
            sourceInformationMarkerStart(composer, -420875803, "CC(remember):App.kt#9igjgp")
            var parametersExpandedInit = composer.rememberedValue()
            if (parametersExpandedInit === Composer.Empty) {
                parametersExpandedInit = ParametersExpandedStateFactory
                composer.updateRememberedValue(parametersExpandedInit)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val parametersExpanded = rememberSaveable(
                parametersExpandedKeys,
                parametersExpandedInit as () -> MutableState<Boolean>,
                composer,
                48
            ) as MutableState<Boolean>
            // This flag uses plain remember, not rememberSaveable, so after state restoration it
            // can be false while expanded is true.
            sourceInformationMarkerStart(composer, -420873843, "CC(remember):App.kt#9igjgp")
            var wasExpandedState = composer.rememberedValue()
            if (wasExpandedState === Composer.Empty) {
                wasExpandedState = mutableStateOf(false)
                composer.updateRememberedValue(wasExpandedState)
            }
            @Suppress("UNCHECKED_CAST")
            val wasExpanded = wasExpandedState as MutableState<Boolean>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -420871664, "CC(remember):App.kt#9igjgp")
            var requesterValue = composer.rememberedValue()
            if (requesterValue === Composer.Empty) {
                requesterValue = BringIntoViewRequester()
                composer.updateRememberedValue(requesterValue)
            }
            val requester = requesterValue as BringIntoViewRequester
            sourceInformationMarkerEnd(composer)
            // The value is read before LaunchedEffect so that the effect restarts each time
            // wasExpanded flips.
            val wasExpandedNow = wasExpanded.value
            sourceInformationMarkerStart(composer, -420868969, "CC(remember):App.kt#9igjgp")
            // The effect is recreated whenever the expanded state or the requester instance changes
            val effectInvalid = composer.changed(expanded) or composer.changedInstance(requester)
            var effect = composer.rememberedValue()
            // The effect lambda is rebuilt when the expanded state object or the requester
            // changes, so it never keeps outdated references.
            if (effectInvalid || effect === Composer.Empty) {
                effect = ScrollIntoViewEffect(requester, wasExpanded, expanded, null)
                composer.updateRememberedValue(effect)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            LaunchedEffect(
                wasExpandedNow,
                effect as suspend CoroutineScope.() -> Unit,
                composer,
                0
            )
            // The panel content receives both flags and the requester that the scroll effect also
            // uses.
            Panel(
                Modifier.fillMaxWidth(),
                rememberComposableLambda(
                    841773542,
                    true,
                    ComponentPanelContent(definition, requester, parametersExpanded, expanded, wasExpanded),
                    composer,
                    54
                ),
                composer,
                54,
                0
            )
            // This closes the group opened by startReplaceGroup(-162257736) and must stay paired
            // with it.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
