/*
 * Wraps newIdentifier as a function object, calling it afresh on each invoke.
 */
package ru.fenvovan.presentation

import ru.fenvovan.data.newIdentifier

private object NewIdentifierFunction : () -> String {
    override fun invoke(): String = newIdentifier()
}
