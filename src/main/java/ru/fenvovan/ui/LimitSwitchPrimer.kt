/*
 * Shows a full-width button that opens a dialog teaching how a three-terminal limit switch reads.
 * In the dialog, released and pressed chips switch the state, a canvas redraws the moving contact
 * from C to NC or NO, and the caption below states which path is closed. Two saveable flags drive
 * everything: showDialog decides whether the dialog is composed, and closed selects the pressed
 * state for the chips, drawing and caption. Both flags survive recomposition and configuration
 * changes, so closed keeps its value when the dialog is dismissed and reopened.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

@Composable
fun LimitSwitchPrimer() {
    // Only the button sets this true; both dismissing and the confirm button set it false.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // False means released (C joined to NC) and true means pressed (C joined to NO); the chips,
    // drawing and caption all read this one flag, so they cannot disagree.
    var closed by rememberSaveable { mutableStateOf(false) }

    OutlinedButton(
        onClick = { showDialog = true },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 48.dp),
        content = LimitSwitchPrimerLabels.howToReadContactsLabel,
    )

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }, content = LimitSwitchPrimerLabels.backToTaskLabel) },
            title = LimitSwitchPrimerLabels.dialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("C — общий вывод. Подвижный контакт соединяет его с одним из двух остальных выводов.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The two chips stay mutually exclusive because each reads the same flag,
                        // one of them negated.
                        FilterChip(selected = !closed, onClick = { closed = false }, label = LimitSwitchPrimerLabels.releasedChip)
                        FilterChip(selected = closed, onClick = { closed = true }, label = LimitSwitchPrimerLabels.pressedChip)
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("C")
                        val primary = MaterialTheme.colorScheme.primary
                        val outline = MaterialTheme.colorScheme.outline
                        // Lead to C, the NC and NO leads, then the moving contact from C to the active terminal
                        Canvas(Modifier.weight(1f).height(76.dp).padding(horizontal = 8.dp)) {
                            // Points are fractions of the canvas size, so a 200 by 100 px canvas
                            // gives C at (50,50), NC at (140,25) and NO at (140,75), with NO
                            // directly below NC.
                            val c = Offset(size.width * 0.25f, size.height * 0.5f)
                            val nc = Offset(size.width * 0.7f, size.height * 0.25f)
                            val no = Offset(nc.x, size.height * 0.75f)
                            // The moving contact ends at NO when pressed and at NC otherwise.
                            val active = if (closed) no else nc
                            val stroke = 2.dp.toPx()
                            drawLine(primary, Offset(0f, c.y), c, stroke)
                            // Each fixed contact gets a lead to the right edge, drawn in primary
                            // if it is the active one and in outline otherwise.
                            listOf(nc, no).forEach { contact ->
                                val color = if (contact == active) primary else outline
                                drawLine(color, contact, Offset(size.width, contact.y), stroke)
                                drawCircle(color, 3.dp.toPx(), contact)
                            }
                            // Drawn after the leads so the moving contact and the C dot sit on top
                            // of them.
                            drawLine(primary, c, active, stroke, StrokeCap.Round)
                            drawCircle(primary, 3.dp.toPx(), c)
                        }
                        // With two equal-height labels, SpaceAround centres them at one quarter
                        // and three quarters of the 76 dp height, matching the NC and NO heights
                        // in the canvas.
                        Column(Modifier.height(76.dp), verticalArrangement = Arrangement.SpaceAround) {
                            Text("NC")
                            Text("NO")
                        }
                    }
                    // The caption follows the same flag as the chips and the drawing.
                    Text(
                        if (closed) "При нажатии C соединён с NO. Между C и NC путь разомкнут."
                        else "В покое C соединён с NC. Между C и NO путь разомкнут."
                    )
                }
            }
        )
    }
}
