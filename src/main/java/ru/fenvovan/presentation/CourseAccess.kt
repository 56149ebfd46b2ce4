package ru.fenvovan.presentation

/** Доступ к теории и урокам без полной версии курса. */
object CourseAccess {
    val freeTheoryIds: Set<String> = (1..6).mapTo(linkedSetOf()) { "" + it.toString().padStart(2, '0') }

    fun theory(id: String, fullAccess: Boolean, qaUnlocked: Boolean): Boolean =
        qaUnlocked || fullAccess || id in freeTheoryIds

    fun lesson(id: String, fullAccess: Boolean, qaUnlocked: Boolean): Boolean =
        qaUnlocked || fullAccess || id.startsWith("")
}
