/*
 * Three skill level constants; ordinal follows declaration order.
 */
package ru.fenvovan.data

enum class SkillLevel {
    INTRODUCING, WITH_HELP, INDEPENDENT
}
