/*
 * Kinds of work a lesson step asks for; readyToCheck looks for CHECK.
 */
package ru.fenvovan.ui

internal enum class LessonPlanAction { EDIT_BOARD, POWER_OFF, POWER_ON, OPEN_METER, OPEN_TASK, CHECK, RESTART, CHOOSE_HYPOTHESIS, REPAIR, TOGGLE_CONTROL, ADVANCE_TIME }
