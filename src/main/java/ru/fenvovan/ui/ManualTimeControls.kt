/*
 * Panel for stepping simulated experiment time forward while a session runs. It reads the
 * controller's state as Compose state and keeps a typed step string for each document. That string
 * is checked to be a number above 0 and at most 3600, and the valid value goes to the controller's
 * advance method. Three fixed preset steps call advance directly. Every advance button is disabled
 * unless the session mode is Running, and a hint below explains why.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopController

@Composable
fun ManualTimeControls(controller: WorkshopController, compact: Boolean) {
    val s by controller.state.collectAsState()
    // Keying on the document id resets the field to "0,1" whenever another document is opened,
    // while rememberSaveable keeps the typed text across configuration changes.
    var input by rememberSaveable(s.document.id) { mutableStateOf("0,1") }
    // Commas are accepted as the decimal separator, so " 0,25 " becomes 0.25. Text that fails to
    // parse, or a value of 0 or below or above 3600, gives null: "0" and "4000" both yield null.
    val parsed = input.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it <= 3600 }
    val running = s.mode == SessionMode.Running
    val keyboard = LocalSoftwareKeyboardController.current

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Время опыта · ${AssessmentLanguage.number(s.runtime.timeSeconds)} с",
            style = MaterialTheme.typography.titleSmall)
        if (!compact) Text("Задайте интервал, который хотите наблюдать.",
            style = MaterialTheme.typography.bodySmall)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                label = { Text("Шаг, с") },
                isError = input.isNotBlank() && parsed == null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                singleLine = true,
            )
            OutlinedButton(
                onClick = { parsed?.let(controller::advance); keyboard?.hide() },
                modifier = Modifier.width(if (compact) 96.dp else 128.dp).heightIn(min = 56.dp),
                enabled = running && parsed != null,
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) {
                Text(if (compact) "Добавить" else "Продвинуть время")
            }
        }

        // This uses the same condition as isError, so the red outline and this message always
        // appear together.
        if (input.isNotBlank() && parsed == null) {
            Text("Введите число больше 0 и не больше 3600",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
            // Preset steps skip the text field and its validation and depend only on the session
            // running.
            listOf(0.01, 0.1, 1.0).forEach { v ->
                TextButton(
                    onClick = { controller.advance(v) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = running,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("+${AssessmentLanguage.number(v)} с") }
            }
        }
        if (!running) Text("Сначала включите питание отдельной кнопкой на схеме.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
