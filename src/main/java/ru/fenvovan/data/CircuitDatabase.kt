/*
 * Room database with five tables, for projects, attempts, theory, settings and theory recovery
 * copies, at schema version 5, reached through records().
 */
package ru.fenvovan.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProjectEntity::class,
        AttemptEntity::class,
        TheoryEntity::class,
        SettingsEntity::class,
        TheoryRecoveryEntity::class,
    ],
    version = 5,
    exportSchema = false,
)
@ConstructedBy(CircuitDatabaseConstructor::class)
abstract class CircuitDatabase : RoomDatabase() {
    abstract fun records(): CircuitDao
}
