/*
 * Zero-argument callable bound to a WorkshopController receiver; invoke casts the receiver and
 * calls disconnectMeter, throwing ClassCastException for any other type.
 */
package ru.fenvovan.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.fenvovan.presentation.WorkshopController

internal class DisconnectMeterReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, WorkshopController::class.java, "disconnectMeter", "disconnectMeter()V", 0), Function0<Any?> { override fun invoke(): Any? = (receiver as WorkshopController).disconnectMeter() }
