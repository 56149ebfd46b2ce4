/*
 * Three visual lamp states, chosen by LampBehavior.classify from power.
 */
package ru.fenvovan.domain

enum class LampState { DARK, DIM, ON }
