/*
 * Maps each upstream CommerceState to one account triple, in order, via emitAccountTriple.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private fun Flow<CommerceState>.accountTriples(): Flow<Triple<String?, Long?, Boolean>> = flow {
    collect { value -> emitAccountTriple(value) }
}
