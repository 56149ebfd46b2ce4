package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ParametersToggleLabel(
    private val parametersExpanded: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(textButton: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C971@81816L91:App.kt#ovb70z")
        // The body is skipped when the changed bits masked with 17 equal 16 and the composer
        // allows skipping; the text emitted last time is then kept through skipToGroupEnd.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1687360153,
                    changed,
                    -1,
                    "ru.fenvovan.ui.ReferenceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (App.kt:971)"
                )
            }
            // The label reads parametersExpanded.value here, so toggling that state recomposes
            // this label and switches between the two captions.
            Text(
                if (parametersExpanded.value) "Скрыть значения по умолчанию ↑" else "Значения в новой схеме ↓",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
