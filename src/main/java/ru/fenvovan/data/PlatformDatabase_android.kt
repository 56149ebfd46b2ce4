/*
 * Android storage helpers: they keep the application context, give the current time and random
 * UUID identifiers, and build the Room-backed project repository.
 */
package ru.fenvovan.data

import android.content.Context
import androidx.room.Room
import java.util.UUID

private var applicationContext: Context? = null

fun initializePlatformStorage(context: Context) {
    applicationContext = context.applicationContext
}

fun platformNowMillis(): Long =
    System.currentTimeMillis()

fun newIdentifier(): String =
    UUID.randomUUID().toString()

/**
 * This fails with an error until initializePlatformStorage has stored a context.
 */
fun createPlatformRepository(): ProjectRepository {
    val context = applicationContext
        ?: error("Вызовите initializePlatformStorage(context) перед открытием базы")
    val databaseFile = context.getDatabasePath("circuit-practice.db")
    val builder = Room.databaseBuilder<CircuitDatabase>(context, databaseFile.absolutePath)
    return RoomProjectRepository(buildCircuitDatabase(builder))
}
