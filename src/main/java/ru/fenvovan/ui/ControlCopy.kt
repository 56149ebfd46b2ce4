package ru.fenvovan.ui

/** Texts for a control: its state line, action label and badge. */
data class ControlCopy(val state: String, val action: String, val badge: String)
