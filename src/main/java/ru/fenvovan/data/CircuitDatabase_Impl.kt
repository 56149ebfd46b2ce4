/*
 * Defines, for schema version 5, how Room creates, drops and checks the five tables projects,
 * attempts, settings, theory_learning and theory_recovery_originals. When a database opens, Room
 * takes the delegate from createOpenDelegate. It calls createAllTables for a new file,
 * onPreMigrate before any migration, onValidateSchema after creation or migration and onOpen last.
 * The same five table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means editing every
 * one of those lists. The only DAO is built lazily and shared through records().
 */
package ru.fenvovan.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class CircuitDatabase_Impl : CircuitDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so CircuitDao_Impl is built on the first records() call
   * and every later or concurrent call gets that same instance.
   */
  private val _circuitDao: Lazy<CircuitDao> = lazy {
    CircuitDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 5 must equal the target of the last migration passed in buildCircuitDatabase
    // (MIGRATION_4_5). The first hash is the same string createAllTables writes into
    // room_master_table, so the two must change together whenever the schema changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "adcb94095e67b09cd6664472bcf7e8a2", "b9ae48d28768ed159ec89defb392d1f9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each column here must agree with its TableInfo.Column in onValidateSchema. For example,
        // activeAttemptId and alternateVariant declare DEFAULT NULL, so their expected entries
        // carry the default "NULL". backupJson has no DEFAULT clause, so its entry carries null
        // instead.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, `backupJson` TEXT, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `lessonId` TEXT, `activeAttemptId` TEXT DEFAULT NULL, `alternateVariant` INTEGER DEFAULT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attempts` (`id` TEXT NOT NULL, `lessonId` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `theory_learning` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, `backupPayload` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite hand out increasing ids that are not reused after rows are
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `theory_recovery_originals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payload` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row, even if this runs on a
        // file that already has one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'adcb94095e67b09cd6664472bcf7e8a2')")
      }

      // Drops only the entity tables and leaves room_master_table in place; IF EXISTS lets this
      // succeed when some tables are already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `projects`")
        connection.execSQL("DROP TABLE IF EXISTS `attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `theory_learning`")
        connection.execSQL("DROP TABLE IF EXISTS `theory_recovery_originals`")
      }

      // A newly created database needs no seed rows, so nothing happens after the tables are made.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on this connection so observers of the tables listed in
        // createInvalidationTracker are told about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step; none of the five tables is an FTS table, so the call
        // only clears leftovers.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables in a fixed order and returns on the first mismatch with an
      // Expected/Found message, which makes Room fail the open. If all five match, it returns
      // success with no message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProjects: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, SQL type, not-null flag, position in the primary key (1 means
        // the first key column, 0 means not part of the key), default value and origin.
        _columnsProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("snapshotJson", TableInfo.Column("snapshotJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("backupJson", TableInfo.Column("backupJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("lessonId", TableInfo.Column("lessonId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("activeAttemptId", TableInfo.Column("activeAttemptId", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("alternateVariant", TableInfo.Column("alternateVariant", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjects: TableInfo = TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects)
        // Reads the live table's columns, foreign keys and indices from the open connection.
        // Equality then compares all of these against the expected description.
        val _existingProjects: TableInfo = TableInfo.read(connection, "projects")
        if (!_infoProjects.equals(_existingProjects)) {
          return RoomOpenDelegate.ValidationResult(false, "projects(ru.fenvovan.data.ProjectEntity).\n Expected:\n${_infoProjects}\n Found:\n${_existingProjects}")
        }
        // attempts has no nullable columns; every field must be present on each row.
        val _columnsAttempts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAttempts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("lessonId", TableInfo.Column("lessonId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAttempts: TableInfo = TableInfo("attempts", _columnsAttempts, _foreignKeysAttempts, _indicesAttempts)
        val _existingAttempts: TableInfo = TableInfo.read(connection, "attempts")
        if (!_infoAttempts.equals(_existingAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, "attempts(ru.fenvovan.data.AttemptEntity).\n Expected:\n${_infoAttempts}\n Found:\n${_existingAttempts}")
        }
        val _columnsSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // settings is keyed by an INTEGER id, unlike projects and attempts, which use TEXT ids.
        _columnsSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings)
        val _existingSettings: TableInfo = TableInfo.read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return RoomOpenDelegate.ValidationResult(false, "settings(ru.fenvovan.data.SettingsEntity).\n Expected:\n${_infoSettings}\n Found:\n${_existingSettings}")
        }
        val _columnsTheoryLearning: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTheoryLearning.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTheoryLearning.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This default "NULL" mirrors the DEFAULT NULL that both createAllTables and MIGRATION_3_4
        // give backupPayload.
        _columnsTheoryLearning.put("backupPayload", TableInfo.Column("backupPayload", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTheoryLearning: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTheoryLearning: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTheoryLearning: TableInfo = TableInfo("theory_learning", _columnsTheoryLearning, _foreignKeysTheoryLearning, _indicesTheoryLearning)
        val _existingTheoryLearning: TableInfo = TableInfo.read(connection, "theory_learning")
        if (!_infoTheoryLearning.equals(_existingTheoryLearning)) {
          return RoomOpenDelegate.ValidationResult(false, "theory_learning(ru.fenvovan.data.TheoryEntity).\n Expected:\n${_infoTheoryLearning}\n Found:\n${_existingTheoryLearning}")
        }
        val _columnsTheoryRecoveryOriginals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The AUTOINCREMENT id is still recorded simply as primary key position 1; TableInfo does
        // not carry the AUTOINCREMENT keyword.
        _columnsTheoryRecoveryOriginals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTheoryRecoveryOriginals.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTheoryRecoveryOriginals.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTheoryRecoveryOriginals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTheoryRecoveryOriginals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTheoryRecoveryOriginals: TableInfo = TableInfo("theory_recovery_originals", _columnsTheoryRecoveryOriginals, _foreignKeysTheoryRecoveryOriginals, _indicesTheoryRecoveryOriginals)
        val _existingTheoryRecoveryOriginals: TableInfo = TableInfo.read(connection, "theory_recovery_originals")
        if (!_infoTheoryRecoveryOriginals.equals(_existingTheoryRecoveryOriginals)) {
          return RoomOpenDelegate.ValidationResult(false, "theory_recovery_originals(ru.fenvovan.data.TheoryRecoveryEntity).\n Expected:\n${_infoTheoryRecoveryOriginals}\n Found:\n${_existingTheoryRecoveryOriginals}")
        }
        // Reached only when all five tables match their expected description.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only these five tables are watched. A table left out of this list would not notify observers
    // when its rows change.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "projects", "attempts", "settings", "theory_learning", "theory_recovery_originals")
  }

  public override fun clearAllTables() {
    // The false flag matches a schema with no foreign keys. Rows in all five tables are deleted,
    // while the tables themselves remain.
    super.performClear(false, "projects", "attempts", "settings", "theory_learning", "theory_recovery_originals")
  }

  /**
   * Tells Room which type converter classes the DAO needs, so Room can check at build time that
   * they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CircuitDao::class, CircuitDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because this database declares no auto-migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so every version upgrade relies on the manual migrations added in
   * buildCircuitDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the one lazily built DAO instance.
   */
  public override fun records(): CircuitDao = _circuitDao.value
}
