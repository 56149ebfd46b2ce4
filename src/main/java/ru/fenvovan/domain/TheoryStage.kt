/*
 * Lists the four stages a theory session can be in, serializable along with it.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TheoryStage { CHECK, APPLY, REVIEW, EXAM }
