/*
 * Zero-argument callable bound to a WorkshopController; invoke casts the stored receiver and calls
 * pickProbes, failing if the receiver has another type.
 */
package ru.fenvovan.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.fenvovan.presentation.WorkshopController

internal class PickProbesReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, WorkshopController::class.java, "pickProbes", "pickProbes()V", 0), Function0<Any?> { override fun invoke(): Any? = (receiver as WorkshopController).pickProbes() }
