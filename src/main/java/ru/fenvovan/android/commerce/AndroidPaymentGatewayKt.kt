/*
 * Builds the commerce services for an activity, choosing between the local QA payment gateway and
 * the real one.
 */
@file:JvmName("AndroidPaymentGatewayKt")

package ru.fenvovan.android.commerce

import androidx.activity.ComponentActivity

fun createAndroidCommerce(activity: ComponentActivity): AndroidCommerceServices =
    AndroidCommerceServices(
        client = AndroidCommerceClient(activity.applicationContext),
        payments = if (localCommerceQaEnabled()) LocalQaPaymentGateway(activity) else AndroidPaymentGateway(activity),
    )

/**
 * Returns false, so AndroidPaymentGateway is always chosen.
 */
fun localCommerceQaEnabled(): Boolean = false
