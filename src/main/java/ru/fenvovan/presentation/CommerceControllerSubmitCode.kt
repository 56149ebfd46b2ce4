/*
 * Verifies an entered code and hands the login response to acceptLogin. In linking mode it uses
 * the account email endpoint with the session token; otherwise it verifies by email or by phone. A
 * null phone result becomes invalid_response.
 */
package ru.fenvovan.presentation

internal suspend fun CommerceController.submitCodeBody(
    current: CommerceState,
    challenge: CodeChallenge,
    code: String,
) {
    if (current.linkingEmail) {
        val s = requireNotNull(session)
        acceptLogin(client.verifyAccountEmail(s.token, challenge.challengeId, code), true)
        return
    }
    val result = if (current.contact == SignInContact.EMAIL) {
        client.verifyCode(challenge.challengeId, code)
    } else {
        client.verifyPhoneCode(challenge.challengeId, current.contact, code)
            ?: throw CommerceFailure("invalid_response", "Код не подтверждён. Повторите проверку.")
    }
    acceptLogin(result)
}
