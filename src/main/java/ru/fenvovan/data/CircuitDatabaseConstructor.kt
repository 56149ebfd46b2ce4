/*
 * Hands Room the CircuitDatabase_Impl instance named by @ConstructedBy.
 */
package ru.fenvovan.data

import androidx.room.RoomDatabaseConstructor

object CircuitDatabaseConstructor : RoomDatabaseConstructor<CircuitDatabase> {
    override fun initialize(): CircuitDatabase = CircuitDatabase_Impl()
}
