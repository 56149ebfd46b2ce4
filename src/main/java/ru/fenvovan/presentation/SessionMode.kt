/*
 * Enumerates the seven modes a session can be in, with no data attached.
 */
package ru.fenvovan.presentation

enum class SessionMode { EditingPowerOff, Connecting, Running, Checking, FaultStopped, LessonResult, RecoverableError }
