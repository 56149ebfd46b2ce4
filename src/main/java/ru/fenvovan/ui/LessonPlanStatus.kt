/*
 * Progress state of each lesson step; currentIndex searches for CURRENT.
 */
package ru.fenvovan.ui

internal enum class LessonPlanStatus { DONE, CURRENT, UPCOMING }
