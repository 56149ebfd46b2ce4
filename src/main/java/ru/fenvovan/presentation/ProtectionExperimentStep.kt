/*
 * Names the five steps of a protection experiment; ordinals follow declaration order.
 */
package ru.fenvovan.presentation

enum class ProtectionExperimentStep { PREPARATION, BEFORE_READING, AFTER_READING, COMPLETE, RESTART }
