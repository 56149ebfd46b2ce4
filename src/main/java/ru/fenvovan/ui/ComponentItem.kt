/*
 * Draws one lazy-list row for the ComponentDefinition at a given index and keeps that row's UI
 * state in the composer's slots. Two saveable Boolean flags, expanded and parametersExpanded, are
 * keyed on the definition's typeId. A plain remembered wasExpanded flag and a
 * BringIntoViewRequester sit beside them. A LaunchedEffect keyed on wasExpanded's current value
 * runs revealDetailsOnExpand with the requester and the flags, and the same objects go into
 * ReferenceDetailPanel inside a full-width Panel. Each remember step reads the next slot, so their
 * order must stay the same on every composition.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.fenvovan.domain.ComponentDefinition

/**
 * items is the whole list. invoke casts the entry at index to ComponentDefinition, so any other
 * entry type throws ClassCastException, and a bad index throws IndexOutOfBoundsException.
 */
class ComponentItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val composer = currentComposer
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
            val definition = items[index] as ComponentDefinition
            // Opens the group that endReplaceGroup closes at the end of invoke; every slot read in
            // between belongs to it, so the two calls must stay paired.
            composer.startReplaceGroup(-162257736)
            sourceInformation(
                composer,
                "CN(definition)*939@78439L23,939@78404L58,940@78540L23,940@78505L58,941@78601L31,942@78669L34,943@78750L137,943@78720L167,946@78935L4026,946@78904L4057:App.kt#ovb70z"
            )
            // Keying on typeId gives a different definition at this position a fresh false flag,
            // so it does not inherit the old one; e.g. typeId "A" replaced by "B" resets expanded
            // to false.
            val expandedKeys = arrayOf<Any?>(definition.typeId)
            sourceInformationMarkerStart(composer, -420879035, "CC(remember):App.kt#9igjgp")
            // On first composition rememberedValue returns Composer.Empty, so the singleton
            // factory is stored once and reused afterwards.
            var expandedInit = composer.rememberedValue()
            if (expandedInit === Composer.Empty) {
                expandedInit = ExpandedStateFactory
                composer.updateRememberedValue(expandedInit)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val expanded = rememberSaveable(
                *expandedKeys,
                init = expandedInit as () -> MutableState<Boolean>
            )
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
                *parametersExpandedKeys,
                init = parametersExpandedInit as () -> MutableState<Boolean>
            )
            // Unlike the two flags above, this one is remembered but not saveable, so after saved
            // state is restored it starts at false again while expanded keeps its value.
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
            // One requester per row, created once; the effect and the panel share this instance so
            // both target the same node.
            var requesterValue = composer.rememberedValue()
            if (requesterValue === Composer.Empty) {
                requesterValue = BringIntoViewRequester()
                composer.updateRememberedValue(requesterValue)
            }
            val requester = requesterValue as BringIntoViewRequester
            sourceInformationMarkerEnd(composer)
            // Read here so the LaunchedEffect key is the current value; any write to wasExpanded
            // changes the key and restarts the effect.
            val wasExpandedNow = wasExpanded.value
            sourceInformationMarkerStart(composer, -420868969, "CC(remember):App.kt#9igjgp")
            // The effect is recreated whenever the expanded state or the requester instance changes
            val effectInvalid = composer.changed(expanded) or composer.changedInstance(requester)
            var effect = composer.rememberedValue()
            // changed(expanded) compares the state object, not its value, so toggling expanded
            // does not rebuild the lambda; only a new state object does, e.g. after typeId
            // changes.
            if (effectInvalid || effect === Composer.Empty) {
                effect = ScrollIntoViewEffect(requester, wasExpanded, expanded)
                composer.updateRememberedValue(effect)
            }
            sourceInformationMarkerEnd(composer)
            // Only wasExpandedNow is a key; a rebuilt effect lambda does not cancel the running
            // coroutine and is used at the next restart.
            @Suppress("UNCHECKED_CAST")
            LaunchedEffect(
                wasExpandedNow,
                effect as suspend CoroutineScope.() -> Unit
            )
            // State the panel changes flows back into this row's next composition and into the
            // effect key.
            Panel(Modifier.fillMaxWidth()) {
                ReferenceDetailPanel(definition, requester, parametersExpanded, expanded, wasExpanded)
            }
            composer.endReplaceGroup()
    }
}

// Built outside the composable, so the lambda is not remembered on its own and the slots stay in step.
private fun ScrollIntoViewEffect(
    requester: BringIntoViewRequester,
    revealDetails: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { revealDetailsOnExpand(requester, revealDetails, expanded) }
