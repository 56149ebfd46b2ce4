/*
 * Robolectric tests of the reference screen opened from the start screen of MainActivity. search
 * opens it, optionally switches to a tab, and types into that tab's search field, which is found
 * by a placeholder that differs between the default terms tab and the parts tab. The tests then
 * check a term dialog, a query with a trailing space, the no-match text, and a part's contacts and
 * default values.
 */
package ru.fenvovan.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenvovan.android.MainActivity

@RunWith(RobolectricTestRunner::class)
class ReferenceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun search(text: String, tab: String? = null) {
        rule.onNodeWithText("Справочник").performClick()
        tab?.let { rule.onNodeWithText(it).performClick() }
        // With no tab the terms field is used; any tab given is expected to show the parts field,
        // so tab should name the parts tab.
        rule.onNodeWithText(if (tab == null) "Понятие или обозначение" else "Название детали").performTextInput(text)
    }

    @Test
    fun searchedTermOpensItsDialog() {
        search("дифавтомат")
        rule.onNodeWithText("АВДТ").performClick()
        rule.onNodeWithText("Понятно").assertExists()
    }

    @Test
    fun spaceAfterTheQueryStillFindsTheTerm() {
        // A keyboard adds a space after a suggested word.
        search("дифавтомат ")
        // The abbreviation must still be listed, which requires the trailing space to be ignored
        // when matching.
        rule.onNodeWithText("АВДТ").assertExists()
    }

    @Test
    fun searchWithoutMatchSaysSo() {
        search("квазар")
        rule.onNodeWithText("Понятие не найдено. Попробуйте полное название или обозначение.").assertExists()
    }

    @Test
    fun partShowsContactsAndDefaultValues() {
        search("Резистор", "Детали")
        rule.onNodeWithText("Контакты и обозначение →").performClick()
        rule.onNodeWithText("Контакт «1» — вывод для провода").assertExists()
        // The section sits below the fold, so it is scrolled into view before it is clicked.
        rule.onNodeWithText("Значения в новой схеме ↓").performScrollTo().performClick()
        rule.onNodeWithText("Сопротивление").assertExists()
        // substring = true accepts any node whose text contains 100, not only one that reads
        // exactly 100.
        rule.onNodeWithText("100", substring = true).assertExists()
    }
}
