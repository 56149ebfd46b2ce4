/*
 * Keeps every fixed piece of composable content used by App.kt as a stored property, so callers
 * pass a property into a slot instead of writing a new literal there. Each property is built by
 * passing a composable literal through composableLambdaInstance, which returns that literal
 * unchanged. Entries with a receiver slot then go through typed() to get their declared function
 * type. Theme values such as colors and typography are read only when a lambda runs, so one shared
 * instance picks up whichever MaterialTheme surrounds the slot it is placed in.
 */
package ru.fenvovan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry

// Composable lambdas of App.kt, created once with fixed group keys.
internal object AppLabels {
    /**
     * None of these lambdas captures a local value, so one instance created with the object is
     * shared by every call site and every recomposition. A lambda that needed a captured value
     * could not live here. The false argument marks the instance as untracked. RowScope entries
     * reach their slot's function type through typed(); they fill button content slots and never
     * use their receiver.
     */
    internal val stayLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1676367523, false,
        @Composable { _: RowScope -> Text(text = "Остаться") }).typed()

    /**
     * Dialog titles and bodies use the plain no-receiver slot type. Button labels use the RowScope
     * type. Swapping an entry between the two kinds needs both its declared type and its lambda
     * changed.
     */
    internal val exitTitle: @Composable () -> Unit = composableLambdaInstance(115681058, false, @Composable {
        // The wording is a literal inside the lambda. The object takes no parameters, so changing
        // or localizing any text means editing it here.
        Text(text = "Выйти из приложения?")
    })

    internal val exitText: @Composable () -> Unit = composableLambdaInstance(1587959651, false, @Composable {
        Text(text = "Сохранённые занятия и схемы останутся на устройстве.")
    })

    /**
     * This shows the same words as retrySaveLabel but is a separate instance. Editing one leaves
     * the other unchanged, so both must be edited to keep the wording in step.
     */
    internal val exitRetrySaveLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(180738115, false,
        @Composable { _: RowScope -> Text(text = "Повторить сохранение") }).typed()

    /**
     * noticeCloseIcon, closeIcon, projectsCloseIcon and clearReferenceSearchIcon have identical
     * bodies and differ only in which property a caller reads. The tint is onSurfaceVariant of the
     * theme active where the icon composes.
     */
    internal val noticeCloseIcon: @Composable () -> Unit = composableLambdaInstance(-59397997, false, @Composable {
        AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant)
    })

    internal val closeIcon: @Composable () -> Unit = composableLambdaInstance(-1090859214, false, @Composable {
        AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant)
    })

    /**
     * The type matches the content parameter of Navigation Compose's composable() destination
     * builder, so this can be passed there directly. Both the AnimatedContentScope receiver and
     * the back stack entry are ignored, so ReferenceScreen gets no route arguments from here.
     */
    internal val referenceRoute: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = composableLambdaInstance(43385006, false,
        @Composable { _: AnimatedContentScope, _: NavBackStackEntry ->
            ReferenceScreen()
        }).typed()

    internal val openMaterialsLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1102695682, false,
        @Composable { _: RowScope -> Text(text = "Открыть материалы") }).typed()

    internal val continueWithoutHelpLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-478483268, false,
        @Composable { _: RowScope -> Text(text = "Продолжить без подсказок") }).typed()

    internal val openMaterialsTitle: @Composable () -> Unit = composableLambdaInstance(-274448233, false, @Composable {
        Text(text = "Открыть учебные материалы?")
    })

    internal val openMaterialsText: @Composable () -> Unit = composableLambdaInstance(37657974, false, @Composable {
        Text(text = "Сейчас вы решаете без подсказок. При открытии справочника или опытов попытка сохранится как тренировка. Для зачёта затем ответьте ещё раз самостоятельно.")
    })

    internal val retryOpenLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1714145153, false,
        @Composable { _: RowScope -> Text(text = "Повторить открытие") }).typed()

    /**
     * openingBackLabel, restartNoticeBackLabel and lessonDialogBackLabel show the same arrow and
     * word, but each is its own property. A wording change has to be repeated in all three.
     */
    internal val openingBackLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(881152845, false,
        @Composable { _: RowScope -> Text(text = "← Назад") }).typed()

    internal val retrySaveLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1861456180, false,
        @Composable { _: RowScope -> Text(text = "Повторить сохранение") }).typed()

    internal val confirmAccessLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1899650562, false,
        @Composable { _: RowScope -> Text(text = "Подтвердить доступ") }).typed()

    internal val toProgramLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-952939889, false,
        @Composable { _: RowScope -> Text(text = "К программе") }).typed()

    internal val closeCheckTitle: @Composable () -> Unit = composableLambdaInstance(169081524, false, @Composable {
        Text(text = "Закрыть незавершённую проверку?")
    })

    internal val closeCheckText: @Composable () -> Unit = composableLambdaInstance(1507844947, false, @Composable {
        Text(text = "Её ответы не войдут в результат. Завершённые попытки сохранятся. Затем можно начать бесплатное занятие.")
    })

    internal val closeCheckLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1851800283, false,
        @Composable { _: RowScope -> Text(text = "Закрыть проверку") }).typed()

    internal val continueLaterLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(234359833, false,
        @Composable { _: RowScope -> Text(text = "Продолжить позже") }).typed()

    internal val startUpdatedLessonLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(778186547, false,
        @Composable { _: RowScope -> Text(text = "Начать обновлённое задание") }).typed()

    internal val copyToOwnLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1476261173, false,
        @Composable { _: RowScope -> Text(text = "Скопировать схему в личные") }).typed()

    internal val exportCircuitLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1870511148, false,
        @Composable { _: RowScope -> Text(text = "Экспортировать схему") }).typed()

    internal val restartNoticeBackLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(2021896256, false,
        @Composable { _: RowScope -> Text(text = "← Назад") }).typed()

    internal val backGlyph: @Composable () -> Unit = composableLambdaInstance(1791504065, false, @Composable {
        // The 32.sp size is set on this Text and overrides the size of the surrounding text style.
        // Because the unit is sp, the glyph grows with the user's font scale but not with the
        // theme's typography.
        Text(text = "‹", fontSize = 32.sp)
    })

    internal val lessonSearchLabel: @Composable () -> Unit = composableLambdaInstance(251611344, false, @Composable {
        Text(text = "Найти задание")
    })

    internal val lessonSearchPlaceholder: @Composable () -> Unit = composableLambdaInstance(664517551, false, @Composable {
        Text(text = "Название или навык")
    })

    internal val clearSearchGlyph: @Composable () -> Unit = composableLambdaInstance(-1738419728, false, @Composable {
        // The whole style comes from titleLarge, so this glyph's size follows the theme, unlike
        // backGlyph's fixed size.
        Text(text = "×", style = MaterialTheme.typography.titleLarge)
    })

    internal val allTopicsLabel: @Composable () -> Unit = composableLambdaInstance(-389025903, false, @Composable {
        Text(text = "Все темы")
    })

    internal val resetSearchLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1091955251, false,
        @Composable { _: RowScope -> Text(text = "Сбросить поиск и тему") }).typed()

    internal val aboutTopicLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1358571710, false,
        @Composable { _: RowScope -> Text(text = "О теме") }).typed()

    internal val allLessonsLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1544011288, false,
        @Composable { _: RowScope -> Text(text = "← Все задания") }).typed()

    internal val openFullAccessLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(2033214978, false,
        @Composable { _: RowScope -> Text(text = "Открыть полный доступ →") }).typed()

    internal val startOverLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1652533184, false,
        @Composable { _: RowScope -> Text(text = "Начать заново") }).typed()

    internal val lessonDialogBackLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-754419738, false,
        @Composable { _: RowScope -> Text(text = "← Назад") }).typed()

    /**
     * Unlike the button labels, this entry and otherCircuitLabel use the no-receiver type. Passing
     * either to a RowScope slot would need its declared type and its lambda changed, as with the
     * other kind.
     */
    internal val mainCircuitLabel: @Composable () -> Unit = composableLambdaInstance(-1936766629, false, @Composable {
        Text(text = "Основная схема")
    })

    internal val otherCircuitLabel: @Composable () -> Unit = composableLambdaInstance(25719570, false, @Composable {
        Text(text = "Другая схема")
    })

    internal val newProjectPowerTitle: @Composable () -> Unit = composableLambdaInstance(-375350374, false, @Composable {
        Text(text = "Питание новой схемы")
    })

    /**
     * The body is empty, so any slot given this lambda emits no UI. Its type has no receiver, so
     * it cannot fill a RowScope slot.
     */
    internal val noButton: @Composable () -> Unit = composableLambdaInstance(-1435436770, false, @Composable {
    })

    /**
     * This and cancelRenameLabel show the same word as separate properties. Editing one does not
     * change the other.
     */
    internal val newProjectCancelLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-310072065, false,
        @Composable { _: RowScope -> Text(text = "Отмена") }).typed()

    /**
     * The plus sign is part of the label text, not a separate icon, so it takes the button's text
     * color and size.
     */
    internal val newProjectLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1360148459, false,
        @Composable { _: RowScope -> Text(text = "+ Новый проект") }).typed()

    internal val importLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1359984365, false,
        @Composable { _: RowScope -> Text(text = "Импорт") }).typed()

    internal val projectsCloseIcon: @Composable () -> Unit = composableLambdaInstance(1907928309, false, @Composable {
        AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant)
    })

    internal val projectSearchLabel: @Composable () -> Unit = composableLambdaInstance(201240241, false, @Composable {
        Text(text = "Поиск по названию")
    })

    internal val renameLabel: @Composable () -> Unit = composableLambdaInstance(-318298731, false, @Composable {
        Text(text = "Переименовать")
    })

    internal val deleteLabel: @Composable () -> Unit = composableLambdaInstance(-702344947, false, @Composable {
        Text(text = "Удалить")
    })

    internal val deletedProjectsLabel: @Composable () -> Unit = composableLambdaInstance(1661900433, false, @Composable {
        Text(text = "Удалённые проекты")
    })

    internal val restoreLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-144125831, false,
        @Composable { _: RowScope -> Text(text = "Восстановить") }).typed()

    internal val closeDeletedLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-448042760, false,
        @Composable { _: RowScope -> Text(text = "Закрыть") }).typed()

    internal val saveRenameLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(612684430, false,
        @Composable { _: RowScope -> Text(text = "Сохранить") }).typed()

    internal val cancelRenameLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(604685456, false,
        @Composable { _: RowScope -> Text(text = "Отмена") }).typed()

    /**
     * renameTitle and nameFieldLabel show different texts, and both use the no-receiver type. That
     * type matches the title slot of a dialog and the label slot of a Material3 text field.
     */
    internal val renameTitle: @Composable () -> Unit = composableLambdaInstance(297373205, false, @Composable {
        Text(text = "Название проекта")
    })

    internal val nameFieldLabel: @Composable () -> Unit = composableLambdaInstance(-1519829840, false, @Composable {
        Text(text = "Название")
    })

    /**
     * termsTab and partsTab use the no-receiver type, which matches the optional text slot of a
     * Material3 Tab.
     */
    internal val termsTab: @Composable () -> Unit = composableLambdaInstance(657448481, false, @Composable {
        Text(text = "Понятия")
    })

    internal val partsTab: @Composable () -> Unit = composableLambdaInstance(1488862666, false, @Composable {
        Text(text = "Детали")
    })

    internal val clearReferenceSearchIcon: @Composable () -> Unit = composableLambdaInstance(-1142768851, false, @Composable {
        AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant)
    })

    /**
     * The LazyItemScope type matches the content of LazyListScope.item, so this can be passed as a
     * single list item. The receiver is unused, so the item applies no item-scope modifiers. The
     * 16.dp vertical padding is fixed here, while the color is read from the theme where the item
     * composes.
     */
    internal val noPartsFoundItem: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(-1150710855, false,
        @Composable { _: LazyItemScope ->
            LearningText(
                text = "Детали не найдены. Попробуйте другое название.",
                modifier = Modifier.padding(vertical = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }).typed()

    /**
     * This is a third retry-save label, with its own wording, and it is separate from
     * exitRetrySaveLabel and retrySaveLabel.
     */
    internal val retrySettingsSaveLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-242481383, false,
        @Composable { _: RowScope -> Text(text = "Повторить сохранение настроек") }).typed()

    internal val accountLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1375150379, false,
        @Composable { _: RowScope -> Text(text = "Аккаунт и доступ") }).typed()

    /**
     * A new entry follows the same pattern: a literal passed to composableLambdaInstance and, for
     * a receiver slot, a lambda taking the receiver as its parameter, then typed().
     * composableLambdaInstance returns its block without reading key or tracked, so the numbers
     * chosen for a new entry do not change what it draws.
     */
    internal val resetSettingsLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-931838639, false,
        @Composable { _: RowScope -> Text(text = "Сбросить настройки") }).typed()
}

// The compiler already keeps each composable literal in the object as one keyed ComposableLambda; wrapping
// it in a second one breaks every slot with a receiver, so the literal is passed on as it is.
@Suppress("UNUSED_PARAMETER")
private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block

// A Kotlin cast to a function type also checks its arity, which a ComposableLambda (a Function2
// first) fails for a receiver slot; this unchecked cast leaves only the plain class check.
@Suppress("UNCHECKED_CAST")
private fun <R> Any.typed(): R = this as R
