/*
 * Holds reusable composable lambdas for the workshop screen: button captions, text glyphs used as
 * icons, and dialog titles and bodies. Each lambda is a val in a nested object, so it is built
 * once when the object is first used, and every caller gets the same instance. The receiver type
 * fits the slot it fills: RowScope for button content, LazyItemScope for a lazy-list item, and no
 * receiver for icon, title and text slots. The lambdas keep no state and need no call order; they
 * only have to run inside a composition.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Общие composable-лямбды экрана мастерской: подписи кнопок, значки и тексты диалогов.
internal object ComposableSingletons {
    /**
     * Members are grouped by the slot they fill, not by dialog, so related captions such as the
     * restart and reveal dialog parts sit apart and must be found by name.
     */
    object WorkshopLabels {
        /**
         * A RowScope receiver matches the content parameter of Material3 buttons, so these labels
         * can only be passed where a row scope is provided.
         */
        internal val cancelCheckLabel: @Composable RowScope.() -> Unit = {
            Text("Отменить проверку")
        }
        /**
         * The opt-in is needed because BottomSheetDefaults is marked experimental in Material3;
         * without it the use of DragHandle does not compile cleanly.
         */
        @OptIn(ExperimentalMaterial3Api::class)
        internal val sheetDragHandle: @Composable () -> Unit = {
            BottomSheetDefaults.DragHandle()
        }
        /**
         * Glyph icons are Text with an explicit size; undoGlyphCopy draws the same arrow at the
         * same 24sp, so changing one does not change the other.
         */
        internal val undoGlyph: @Composable () -> Unit = {
            Text(text = "↶", fontSize = 24.sp)
        }
        /**
         * Body of the restart confirmation; the title, confirm and cancel parts follow as separate
         * lambdas.
         */
        internal val restartText: @Composable () -> Unit = {
            Text("Текущая попытка останется в журнале. Для нового решения откроется исходное задание.")
        }
        internal val restartTitle: @Composable () -> Unit = {
            Text("Начать попытку заново?")
        }
        internal val restartConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Начать заново")
        }
        internal val restartCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }
        /**
         * Only this glyph sets FontWeight.Normal explicitly; the others take the weight from the
         * surrounding text style.
         */
        internal val backGlyph: @Composable () -> Unit = {
            Text(text = "‹", fontSize = 32.sp, fontWeight = FontWeight.Normal)
        }
        /**
         * The same vertical-dots glyph appears at 26sp here and at 22sp in smallMenuGlyph.
         */
        internal val menuGlyph: @Composable () -> Unit = {
            Text(text = "⋮", fontSize = 26.sp)
        }
        internal val exportMenuLabel: @Composable () -> Unit = {
            Text("Экспорт")
        }
        internal val undoTooltip: @Composable () -> Unit = {
            Text("Отменить изменение")
        }
        internal val redoTooltip: @Composable () -> Unit = {
            Text("Повторить изменение")
        }
        internal val retrySaveLabel: @Composable () -> Unit = {
            Text("Повторить сохранение")
        }
        internal val restartMenuLabel: @Composable () -> Unit = {
            Text("Начать заново")
        }
        internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Повторить")
        }
        internal val closeGlyph: @Composable () -> Unit = {
            Text(text = "×", fontSize = 22.sp)
        }
        internal val undoGlyphCopy: @Composable () -> Unit = {
            Text(text = "↶", fontSize = 24.sp)
        }
        internal val redoGlyph: @Composable () -> Unit = {
            Text(text = "↷", fontSize = 24.sp)
        }
        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отменить")
        }
        internal val smallMenuGlyph: @Composable () -> Unit = {
            Text(text = "⋮", fontSize = 22.sp)
        }
        internal val partNameLabel: @Composable () -> Unit = {
            Text("Название детали")
        }
        internal val powerOffToAddLabel: @Composable RowScope.() -> Unit = {
            Text("Выключить питание для добавления")
        }
        /**
         * The LazyItemScope receiver lets this be passed straight to a lazy list item call; its
         * typography is read from MaterialTheme during composition, so it follows the active
         * theme.
         */
        internal val noPartsFoundItem: @Composable LazyItemScope.() -> Unit = {
            LearningText("Таких деталей в этом задании нет. Попробуйте другое название.", style = MaterialTheme.typography.bodyMedium)
        }
        internal val repeatDiagnosisLabel: @Composable RowScope.() -> Unit = {
            Text("Повторить диагностику")
        }
        internal val repairSelectedLabel: @Composable RowScope.() -> Unit = {
            Text("Исправить выбранное")
        }
        internal val openReadingsLabel: @Composable RowScope.() -> Unit = {
            Text("Открыть показания цепи")
        }
        internal val showSolutionLabel: @Composable RowScope.() -> Unit = {
            Text("Показать решение")
        }
        /**
         * Title, body and confirm caption of the reveal-solution dialog; continueAloneLabel serves
         * as its dismiss caption.
         */
        internal val revealTitle: @Composable () -> Unit = {
            Text("Показать готовую схему?")
        }
        internal val revealText: @Composable () -> Unit = {
            Text("Готовая схема заменит текущую. Этот разбор сохранится в истории. Для зачёта нужно будет собрать схему в новой попытке.")
        }
        internal val revealConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Показать решение")
        }
        internal val continueAloneLabel: @Composable RowScope.() -> Unit = {
            Text("Продолжить самостоятельно")
        }
        internal val exportButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Экспорт")
        }
        internal val solveFromStarterLabel: @Composable RowScope.() -> Unit = {
            Text("Решить с исходной схемы →")
        }
        internal val backToLessonsLabel: @Composable RowScope.() -> Unit = {
            Text("Вернуться к заданиям")
        }
        internal val repeatDiagnosisNextLabel: @Composable RowScope.() -> Unit = {
            Text("Повторить диагностику →")
        }
        /**
         * The after-pass and after-fail captions have equal text but are separate instances, so
         * either outcome's wording can change on its own.
         */
        internal val otherCircuitAfterPassLabel: @Composable RowScope.() -> Unit = {
            Text("Другая схема")
        }
        internal val ownCircuitAfterPassLabel: @Composable RowScope.() -> Unit = {
            Text("К своей схеме")
        }
        internal val otherCircuitAfterFailLabel: @Composable RowScope.() -> Unit = {
            Text("Другая схема")
        }
        internal val ownCircuitAfterFailLabel: @Composable RowScope.() -> Unit = {
            Text("К своей схеме")
        }
        internal val backToCircuitLabel: @Composable RowScope.() -> Unit = {
            Text("Вернуться к схеме")
        }
    }
}
