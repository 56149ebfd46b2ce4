/*
 * Holds fixed Compose content lambdas for the commerce and account screens: dialog titles, dialog
 * text, field labels and button contents, all with Russian captions. Each one is an object val, so
 * every reference gives the same lambda instance across recompositions. Members with a RowScope
 * receiver fit RowScope content slots such as Material3 buttons. The plain ones fit slots such as
 * dialog titles or text-field labels.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object CommerceScreenSingletons {
    /**
     * Draws a single-character glyph at headlineMedium size, read from the current theme when it
     * is composed.
     */
    val closeGlyph: @Composable () -> Unit = {
        Text(
            text = "‹",
            style = MaterialTheme.typography.headlineMedium,
        )
    }

    val logoutQuestion: @Composable () -> Unit = {
        Text("Выйти из аккаунта?")
    }

    val logoutAction: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    val stayAction: @Composable RowScope.() -> Unit = {
        Text("Остаться")
    }

    val deleteQuestion: @Composable () -> Unit = {
        Text("Удалить аккаунт?")
    }

    /**
     * Wraps the long notice in a vertical scroll so it stays readable when the dialog has little
     * height. The scroll position is remembered only while this text stays in composition.
     */
    val paidAccessNotice: @Composable () -> Unit = {
        Text(
            text = "Оплаченный доступ больше нельзя будет восстановить через этот аккаунт. " +
                "Записи о платежах и чеках останутся в финансовом учёте.\n\n" +
                "Учебный прогресс и схемы на устройстве сохранятся.",
            modifier = Modifier.verticalScroll(rememberScrollState()),
        )
    }

    val deleteAccountButton: @Composable RowScope.() -> Unit = {
        Text("Удалить аккаунт")
    }

    val keepAccountButton: @Composable RowScope.() -> Unit = {
        Text("Оставить аккаунт")
    }

    val continueTrainingButton: @Composable RowScope.() -> Unit = {
        Text("Продолжить обучение →")
    }

    val loginToAccountAction: @Composable RowScope.() -> Unit = {
        Text("Войти в аккаунт")
    }

    val logoutFromAccountButton: @Composable RowScope.() -> Unit = {
        Text("Выйти из аккаунта")
    }

    /**
     * Shows the same caption as deleteAccountButton but is a separate lambda instance.
     */
    val deleteAccountDialogButton: @Composable RowScope.() -> Unit = {
        Text("Удалить аккаунт")
    }

    val loadLoginMethods: @Composable RowScope.() -> Unit = {
        Text("Загрузить способы входа")
    }

    val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("Телефон")
    }

    val getSmsCodeOutlined: @Composable RowScope.() -> Unit = {
        Text("Получить код по СМС")
    }

    val sixDigitCodeLabel: @Composable () -> Unit = {
        Text("Код из 6 цифр")
    }

    val calledLabel: @Composable RowScope.() -> Unit = {
        Text("Я позвонил")
    }

    /**
     * Shows the same caption as getSmsCodeOutlined but is its own instance.
     */
    val getSmsCodeButton: @Composable RowScope.() -> Unit = {
        Text("Получить код по СМС")
    }

    val changeNumberButton: @Composable RowScope.() -> Unit = {
        Text("Изменить номер")
    }
}
