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
     * Each val is created once with the object, so every call site passes the same lambda instance
     * on every recomposition. The receiver type decides which slot a lambda fits: RowScope ones go
     * into row content such as button bodies, plain ones into title, text or icon slots.
     */
    object WorkshopKt {
        internal val `lambda$-1785190584`: @Composable RowScope.() -> Unit = {
            Text("Отменить проверку")
        }
        @OptIn(ExperimentalMaterial3Api::class)
        internal val `lambda$1433293367`: @Composable () -> Unit = {
            BottomSheetDefaults.DragHandle()
        }
        /**
         * The glyph and size are the same as a later entry, but the two are separate instances, so
         * restyling one leaves the other unchanged.
         */
        internal val `lambda$-1041709231`: @Composable () -> Unit = {
            Text(text = "↶", fontSize = 24.sp)
        }
        internal val `lambda$1861255077`: @Composable () -> Unit = {
            Text("Текущая попытка останется в журнале. Для нового решения откроется исходное задание.")
        }
        /**
         * This title pairs with the body above for the restart confirmation.
         */
        internal val `lambda$1939245348`: @Composable () -> Unit = {
            Text("Начать попытку заново?")
        }
        /**
         * This is the same label as the plain "Начать заново" further down, but the receivers
         * differ, so neither can stand in for the other.
         */
        internal val `lambda$5250845`: @Composable RowScope.() -> Unit = {
            Text("Начать заново")
        }
        internal val `lambda$-150729697`: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }
        internal val `lambda$-1168729744`: @Composable () -> Unit = {
            Text(text = "‹", fontSize = 32.sp, fontWeight = FontWeight.Normal)
        }
        internal val `lambda$1598082294`: @Composable () -> Unit = {
            Text(text = "⋮", fontSize = 26.sp)
        }
        internal val `lambda$355010925`: @Composable () -> Unit = {
            Text("Экспорт")
        }
        internal val `lambda$-1287563406`: @Composable () -> Unit = {
            Text("Отменить изменение")
        }
        internal val `lambda$536901083`: @Composable () -> Unit = {
            Text("Повторить изменение")
        }
        internal val `lambda$-1317320741`: @Composable () -> Unit = {
            Text("Повторить сохранение")
        }
        internal val `lambda$-792514630`: @Composable () -> Unit = {
            Text("Начать заново")
        }
        internal val `lambda$-1614003588`: @Composable RowScope.() -> Unit = {
            Text("Повторить")
        }
        internal val `lambda$-1582677166`: @Composable () -> Unit = {
            Text(text = "×", fontSize = 22.sp)
        }
        internal val `lambda$-412155063`: @Composable () -> Unit = {
            Text(text = "↶", fontSize = 24.sp)
        }
        internal val `lambda$-1412061440`: @Composable () -> Unit = {
            Text(text = "↷", fontSize = 24.sp)
        }
        internal val `lambda$703609205`: @Composable RowScope.() -> Unit = {
            Text("Отменить")
        }
        internal val `lambda$-815437919`: @Composable () -> Unit = {
            Text(text = "⋮", fontSize = 22.sp)
        }
        internal val `lambda$-1592445827`: @Composable () -> Unit = {
            Text("Название детали")
        }
        internal val `lambda$-1469210693`: @Composable RowScope.() -> Unit = {
            Text("Выключить питание для добавления")
        }
        /**
         * With a LazyItemScope receiver this is emitted as a list item, shown when a part search
         * in the task matches nothing.
         */
        internal val `lambda$-1274162306`: @Composable LazyItemScope.() -> Unit = {
            LearningText("Таких деталей в этом задании нет. Попробуйте другое название.", style = MaterialTheme.typography.bodyMedium)
        }
        internal val `lambda$-1734104115`: @Composable RowScope.() -> Unit = {
            Text("Повторить диагностику")
        }
        internal val `lambda$-1688334092`: @Composable RowScope.() -> Unit = {
            Text("Исправить выбранное")
        }
        internal val `lambda$-1996461775`: @Composable RowScope.() -> Unit = {
            Text("Открыть показания цепи")
        }
        internal val `lambda$-1153912759`: @Composable RowScope.() -> Unit = {
            Text("Показать решение")
        }
        /**
         * This title pairs with the body below for the show-solution confirmation.
         */
        internal val `lambda$410950936`: @Composable () -> Unit = {
            Text("Показать готовую схему?")
        }
        internal val `lambda$555360631`: @Composable () -> Unit = {
            Text("Готовая схема заменит текущую. Этот разбор сохранится в истории. Для зачёта нужно будет собрать схему в новой попытке.")
        }
        internal val `lambda$-1017464065`: @Composable RowScope.() -> Unit = {
            Text("Показать решение")
        }
        internal val `lambda$-728644675`: @Composable RowScope.() -> Unit = {
            Text("Продолжить самостоятельно")
        }
        /**
         * This matches the plain "Экспорт" above but takes a RowScope receiver, so it fits row
         * content.
         */
        internal val `lambda$-370962311`: @Composable RowScope.() -> Unit = {
            Text("Экспорт")
        }
        internal val `lambda$1918265268`: @Composable RowScope.() -> Unit = {
            Text("Решить с исходной схемы →")
        }
        internal val `lambda$2136219905`: @Composable RowScope.() -> Unit = {
            Text("Вернуться к заданиям")
        }
        internal val `lambda$-1453124579`: @Composable RowScope.() -> Unit = {
            Text("Повторить диагностику →")
        }
        internal val `lambda$1400282312`: @Composable RowScope.() -> Unit = {
            Text("Другая схема")
        }
        internal val `lambda$-1448294739`: @Composable RowScope.() -> Unit = {
            Text("К своей схеме")
        }
        internal val `lambda$-1878464857`: @Composable RowScope.() -> Unit = {
            Text("Другая схема")
        }
        internal val `lambda$-432074612`: @Composable RowScope.() -> Unit = {
            Text("К своей схеме")
        }
        internal val `lambda$-510051336`: @Composable RowScope.() -> Unit = {
            Text("Вернуться к схеме")
        }
    }
}
