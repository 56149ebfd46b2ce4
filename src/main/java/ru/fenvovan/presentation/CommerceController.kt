package ru.fenvovan.presentation

internal fun normalizePhone(input: String): String? {
    val value = input.trim()
    val allowed = Regex("^\\+?[0-9\\s().–—-]{10,24}$")
    if (!allowed.matches(value)) return null
    var digits = buildString { value.forEach { if (it in '0'..'9') append(it) } }
    if (!value.startsWith('+')) {
        // "8 912 345-67-89" gives digits "89123456789", which becomes "79123456789" and returns
        // "+79123456789".
        if (digits.length == 11 && digits.startsWith('8')) digits = "7" + digits.drop(1)
        else if (digits.length == 10 && digits.startsWith('9')) digits = "7$digits"
    }
    // Only 11-digit numbers starting with 79 are accepted.
    if (!Regex("^79[0-9]{9}$").matches(digits)) return null
    return "+$digits"
}
