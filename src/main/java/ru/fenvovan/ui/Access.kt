package ru.fenvovan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import ru.fenvovan.presentation.AccountStep
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.CommerceState
import ru.fenvovan.presentation.SignInContact
import ru.fenvovan.ui.CommerceScreenSingletons as Labels

// Account and paid access: overview, sign-in, purchase and account actions, all through CommerceController.
@Composable
fun AccessScreen(commerce: CommerceController, onBack: () -> Unit) {
    val state by commerce.state.collectAsState()
    val scroll = rememberScrollState()
    // true asks to delete the account, false to sign out.
    var confirm by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(state.authStep, state.message, state.error) { scroll.scrollToTop() }
    BackHandler(state.authStep != AccountStep.OVERVIEW) { commerce.overview() }
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(if (state.authStep == AccountStep.OVERVIEW) onBack else commerce::overview, content = Labels.closeGlyph)
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { AppLabels.accountLabel(this) }
        }
        if (state.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(state.operation)
        }
        state.status?.let { Text(it) }
        listOfNotNull(state.error, state.message).forEach { text ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f), color = if (text == state.error) MaterialTheme.colorScheme.error else Color.Unspecified)
                IconButton(commerce::dismissMessage) { AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        when (state.authStep) {
            AccountStep.OVERVIEW -> AccessOverview(commerce, state, onBack) { confirm = it }
            AccountStep.EMAIL -> AccessSignIn(commerce, state)
            AccountStep.CODE -> AccessCode(commerce, state)
            AccountStep.CALL -> {
                Text("Позвоните на номер ${state.challenge?.callNumber.orEmpty()} с номера ${state.phone}, затем нажмите «Я позвонил».")
                Button(commerce::checkCall, enabled = !state.busy, content = Labels.calledLabel)
                if (state.methods?.sms == true) {
                    OutlinedButton({ commerce.requestPhoneCode(state.phone, SignInContact.SMS) }, enabled = !state.busy, content = Labels.getSmsCodeOutlined)
                }
                TextButton(commerce::changeContact, content = Labels.changeNumberButton)
            }
        }
    }
    confirm?.let { delete ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = if (delete) Labels.deleteQuestion else Labels.logoutQuestion,
            text = if (delete) Labels.paidAccessNotice else null,
            confirmButton = {
                TextButton(
                    { confirm = null; if (delete) commerce.deleteAccount() else commerce.signOut() },
                    content = if (delete) Labels.deleteAccountDialogButton else Labels.logoutAction,
                )
            },
            dismissButton = { TextButton({ confirm = null }, content = if (delete) Labels.keepAccountButton else Labels.stayAction) },
        )
    }
}

@Composable
private fun AccessOverview(commerce: CommerceController, state: CommerceState, onBack: () -> Unit, confirm: (Boolean) -> Unit) {
    val account = state.account
    Text(account?.let { it.email ?: it.phone ?: it.name ?: "Вход выполнен" } ?: "Вход не выполнен", style = MaterialTheme.typography.titleMedium)
    Text(
        state.accessLabel ?: if (state.fullAccess) {
            "Полный доступ" + state.accessUntil?.takeIf { state.accessKind == "subscription" }
                ?.let { " до " + DateFormat.getDateInstance(DateFormat.LONG, Locale("ru")).format(Date(it * 1000)) }.orEmpty()
        } else {
            "Бесплатные занятия"
        },
    )
    state.pendingOrder?.let {
        Text("Заказ на ${it.amount} ${it.currency}: ${it.status}")
        OutlinedButton(commerce::checkPayment, enabled = !state.busy) { Text("Проверить оплату") }
    }
    if (!state.fullAccess) Button(CommerceOverviewPurchase(commerce), enabled = !state.busy) { Text("Купить полный доступ · 990 ₽") }
    if (account == null) {
        Button(commerce::startSignIn, enabled = !state.busy, content = Labels.loginToAccountAction)
    } else {
        if (account.email == null) OutlinedButton(CommerceOverviewStartEmailLink(commerce), enabled = !state.busy) { Text("Привязать email") }
        OutlinedButton({ commerce.refreshAccess() }, enabled = !state.busy, content = AppLabels.confirmAccessLabel)
        OutlinedButton({ confirm(false) }, enabled = !state.busy, content = Labels.logoutFromAccountButton)
        TextButton({ confirm(true) }, enabled = !state.busy, content = Labels.deleteAccountButton)
    }
    with(state.seller) {
        listOf(sellerName, sellerTaxId, supportEmail, termsUrl, privacyUrl).filter(String::isNotBlank)
            .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    TextButton(onBack, content = Labels.continueTrainingButton)
}

@Composable
private fun AccessSignIn(commerce: CommerceController, state: CommerceState) {
    val methods = state.methods
    val open = CommerceSignInOpenUri(LocalUriHandler.current)
    var email by rememberSaveable { mutableStateOf(state.email) }
    var phone by rememberSaveable { mutableStateOf(state.phone) }
    if (methods == null && !state.linkingEmail) Button(commerce::loadSignInMethods, enabled = !state.busy, content = Labels.loadLoginMethods)
    val byPhone = methods?.takeIf { !state.linkingEmail && (it.sms || it.call) }
    if (state.contact == SignInContact.EMAIL || byPhone == null) {
        OutlinedTextField(email, { email = it }, label = Labels.emailLabel, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Button({ commerce.requestCode(email) }, enabled = !state.busy) { Text("Получить код") }
        if (byPhone != null) TextButton({ commerce.selectContact(if (byPhone.call) SignInContact.CALL else SignInContact.SMS) }) { Text("Войти по номеру телефона") }
    } else {
        OutlinedTextField(phone, { phone = it }, label = Labels.phoneLabel, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        if (byPhone.call) {
            Button({ commerce.requestPhoneCode(phone, SignInContact.CALL) }, enabled = !state.busy) { Text("Войти звонком") }
            if (byPhone.sms) OutlinedButton({ commerce.requestPhoneCode(phone, SignInContact.SMS) }, enabled = !state.busy, content = Labels.getSmsCodeOutlined)
        } else {
            Button({ commerce.requestPhoneCode(phone, SignInContact.SMS) }, enabled = !state.busy, content = Labels.getSmsCodeButton)
        }
        TextButton({ commerce.selectContact(SignInContact.EMAIL) }) { Text("Войти по email") }
    }
    if (!state.linkingEmail) methods?.providers?.forEach { provider ->
        OutlinedButton({ commerce.startOAuth(provider, open) }, enabled = !state.busy) {
            Text("Войти через " + when (provider) { "vk" -> "VK ID"; "yandex" -> "Яндекс ID"; else -> provider })
        }
    }
}

@Composable
private fun AccessCode(commerce: CommerceController, state: CommerceState) {
    var code by remember { mutableStateOf("") }
    val email = state.contact == SignInContact.EMAIL
    Text("Код отправлен: " + if (email) state.email else state.phone)
    OutlinedTextField(code, { code = it }, label = Labels.sixDigitCodeLabel, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    Button({ commerce.submitCode(code) }, enabled = !state.busy) { Text("Подтвердить") }
    if (email) TextButton(commerce::changeContact) { Text("Изменить email") } else TextButton(commerce::changeContact, content = Labels.changeNumberButton)
}
