package ru.fenvovan.android.commerce

import android.content.Context

/**
 * Keeps the session, the pending OAuth verifier and the call binding in the app's private
 * preferences. Writing null removes an entry; a write that cannot be committed throws.
 */
internal class SecureCommerceStore(context: Context) {
    private val preferences = context.getSharedPreferences("commerce", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString(SESSION, null)

    fun write(value: String?) = put(SESSION, value)

    fun readOAuth(): String? = preferences.getString(OAUTH, null)

    fun writeOAuth(value: String?) = put(OAUTH, value)

    fun readCallBinding(): String? = preferences.getString(CALL_BINDING, null)

    fun writeCallBinding(value: String) = put(CALL_BINDING, value)

    private fun put(key: String, value: String?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        check(editor.commit()) { "commerce storage write failed" }
    }

    private companion object {
        const val SESSION = "session"
        const val OAUTH = "oauth"
        const val CALL_BINDING = "call_binding"
    }
}
