/*
 * Zero-argument callable bound to a WorkshopController; invoke casts the stored receiver and calls
 * hint, returning its Unit result.
 */
package ru.fenvovan.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.fenvovan.presentation.WorkshopController

internal class HintReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, WorkshopController::class.java, "hint", "hint()V", 0), Function0<Any?> { override fun invoke(): Any? = (receiver as WorkshopController).hint() }
