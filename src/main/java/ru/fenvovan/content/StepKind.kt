/*
 * Serializable set of step kinds, from control actions and probing to assertions.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
enum class StepKind { SET_CONTROL, PRESS, RELEASE, ADVANCE_VIRTUAL_TIME, PLACE_PROBE, ASSERT_DEVICE_STATE, ASSERT_MEASUREMENT, ASSERT_BRANCH_CURRENT, ASSERT_POWER, ASSERT_NO_CRITICAL_DIAGNOSTIC }
