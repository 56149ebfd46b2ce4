/*
 * Implements CircuitDao on a Room database for projects, attempts, settings, theory data and an
 * archive of theory originals. The constructor builds one insert-only adapter and four upsert
 * adapters, and each write method hands its entity to the matching adapter on a write connection.
 * Each read method prepares SQL, steps through the rows, maps the columns into ProjectSummary or
 * entity objects, and closes the statement in finally. The commit methods run CircuitDao's own
 * body inside one transaction. The Flow methods re-run their query whenever Room reports a write
 * to the projects table. The only shared state is the database handle and the adapters, all set
 * once at construction.
 */
package ru.fenvovan.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class CircuitDao_Impl(
  __db: RoomDatabase,
) : CircuitDao() {
  /**
   * Every method gets its connection from this handle through performSuspending,
   * performInTransactionSuspending or createFlow; no connection is held between calls.
   */
  private val __db: RoomDatabase

  /**
   * Insert-only adapter for the recovery archive. It has no update half, so unlike the four upsert
   * adapters below it never changes a row that already exists.
   */
  private val __insertAdapterOfTheoryRecoveryEntity: EntityInsertAdapter<TheoryRecoveryEntity>

  /**
   * An EntityUpsertAdapter runs its insert statement first. If that insert hits a unique-key
   * conflict, it runs the update statement with the same entity, so a row is created or
   * overwritten in place without being deleted.
   */
  private val __upsertAdapterOfProjectEntity: EntityUpsertAdapter<ProjectEntity>

  private val __upsertAdapterOfAttemptEntity: EntityUpsertAdapter<AttemptEntity>

  private val __upsertAdapterOfSettingsEntity: EntityUpsertAdapter<SettingsEntity>

  private val __upsertAdapterOfTheoryEntity: EntityUpsertAdapter<TheoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTheoryRecoveryEntity = object : EntityInsertAdapter<TheoryRecoveryEntity>() {
      // OR IGNORE means a row that conflicts with an existing key or unique constraint is skipped
      // without an error. An archived original is therefore never overwritten by a later call.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `theory_recovery_originals` (`id`,`payload`,`capturedAt`) VALUES (nullif(?, 0),?,?)"

      // Parameter 1 goes through nullif(?, 0), so an id of 0 is stored as NULL and any other id,
      // such as 7, is used exactly as given.
      protected override fun bind(statement: SQLiteStatement, entity: TheoryRecoveryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.capturedAt)
      }
    }
    // The insert half binds the nine columns in the same order as the column list. Each nullable
    // field is checked and bound with bindNull, because bindText and bindLong take non-null
    // values.
    this.__upsertAdapterOfProjectEntity = EntityUpsertAdapter<ProjectEntity>(object : EntityInsertAdapter<ProjectEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `projects` (`id`,`title`,`snapshotJson`,`backupJson`,`updatedAt`,`deletedAt`,`lessonId`,`activeAttemptId`,`alternateVariant`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.snapshotJson)
        val _tmpBackupJson: String? = entity.backupJson
        if (_tmpBackupJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBackupJson)
        }
        statement.bindLong(5, entity.updatedAt)
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeletedAt)
        }
        val _tmpLessonId: String? = entity.lessonId
        if (_tmpLessonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLessonId)
        }
        val _tmpActiveAttemptId: String? = entity.activeAttemptId
        if (_tmpActiveAttemptId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpActiveAttemptId)
        }
        // alternateVariant has three states: true is stored as 1, false as 0 and null as SQL NULL.
        // The readers map any nonzero value back to true, so a stored 2 also reads as true.
        val _tmp: Int? = entity.alternateVariant?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ProjectEntity>() {
      // The update half writes every column, including updatedAt and deletedAt, exactly as they
      // are in the entity. An upsert whose deletedAt is null therefore clears an earlier soft
      // delete on that row.
      protected override fun createQuery(): String = "UPDATE `projects` SET `id` = ?,`title` = ?,`snapshotJson` = ?,`backupJson` = ?,`updatedAt` = ?,`deletedAt` = ?,`lessonId` = ?,`activeAttemptId` = ?,`alternateVariant` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.snapshotJson)
        val _tmpBackupJson: String? = entity.backupJson
        if (_tmpBackupJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBackupJson)
        }
        statement.bindLong(5, entity.updatedAt)
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeletedAt)
        }
        val _tmpLessonId: String? = entity.lessonId
        if (_tmpLessonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLessonId)
        }
        val _tmpActiveAttemptId: String? = entity.activeAttemptId
        if (_tmpActiveAttemptId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpActiveAttemptId)
        }
        val _tmp: Int? = entity.alternateVariant?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp.toLong())
        }
        // The WHERE key is bound to the same entity.id as parameter 1, so the update never changes
        // a row's primary key.
        statement.bindText(10, entity.id)
      }
    })
    // The attempts adapter follows the same insert-then-update pattern. Its four columns are all
    // non-null, so no null checks are needed when binding.
    this.__upsertAdapterOfAttemptEntity = EntityUpsertAdapter<AttemptEntity>(object : EntityInsertAdapter<AttemptEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `attempts` (`id`,`lessonId`,`payload`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttemptEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.lessonId)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<AttemptEntity>() {
      protected override fun createQuery(): String = "UPDATE `attempts` SET `id` = ?,`lessonId` = ?,`payload` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AttemptEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.lessonId)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.updatedAt)
        statement.bindText(5, entity.id)
      }
    })
    // Settings ids are Int and are bound as long. Because settings() reads only the row with id 1,
    // a SettingsEntity saved under any other id is stored but never returned by that read.
    this.__upsertAdapterOfSettingsEntity = EntityUpsertAdapter<SettingsEntity>(object : EntityInsertAdapter<SettingsEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `settings` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<SettingsEntity>() {
      protected override fun createQuery(): String = "UPDATE `settings` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.id.toLong())
      }
    })
    // theory_learning holds a payload and an optional backupPayload. As with settings, theory()
    // only ever reads the row with id 1.
    this.__upsertAdapterOfTheoryEntity = EntityUpsertAdapter<TheoryEntity>(object : EntityInsertAdapter<TheoryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `theory_learning` (`id`,`payload`,`backupPayload`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TheoryEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
        // A null backupPayload is bound as NULL rather than skipped. An insert or update with a
        // null backup therefore clears any backup already stored in the row.
        val _tmpBackupPayload: String? = entity.backupPayload
        if (_tmpBackupPayload == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpBackupPayload)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TheoryEntity>() {
      protected override fun createQuery(): String = "UPDATE `theory_learning` SET `id` = ?,`payload` = ?,`backupPayload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TheoryEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
        val _tmpBackupPayload: String? = entity.backupPayload
        if (_tmpBackupPayload == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpBackupPayload)
        }
        statement.bindLong(4, entity.id.toLong())
      }
    })
  }

  /**
   * The arguments false, true mean not read-only and inside a transaction. The method returns Unit
   * even when OR IGNORE skips the row, so the caller cannot tell whether anything was archived.
   */
  public override suspend fun archiveTheoryOriginal(entity: TheoryRecoveryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTheoryRecoveryEntity.insert(_connection, entity)
  }

  /**
   * Runs the body defined in CircuitDao inside performInTransactionSuspending. Any DAO calls that
   * body makes share one transaction and are rolled back together if it throws.
   */
  public override suspend fun commitTheory(entity: TheoryEntity): Unit = performInTransactionSuspending(__db) {
    super@CircuitDao_Impl.commitTheory(entity)
  }

  /**
   * Same wrapping as commitTheory. The base body for projects runs in a single transaction.
   */
  public override suspend fun commitProject(entity: ProjectEntity): Unit = performInTransactionSuspending(__db) {
    super@CircuitDao_Impl.commitProject(entity)
  }

  /**
   * The project and the possibly null attempt are passed unchanged to the base body, which runs
   * inside one transaction.
   */
  public override suspend fun commitSession(project: ProjectEntity, attempt: AttemptEntity?): Unit = performInTransactionSuspending(__db) {
    super@CircuitDao_Impl.commitSession(project, attempt)
  }

  /**
   * This is a single-statement write on a write connection. Whether it inserts or updates depends
   * on whether a row with entity.id already exists.
   */
  public override suspend fun upsertProject(entity: ProjectEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfProjectEntity.upsert(_connection, entity)
  }

  /**
   * Upserts one attempt row, keyed by its id, on a write connection.
   */
  public override suspend fun upsertAttempt(entity: AttemptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAttemptEntity.upsert(_connection, entity)
  }

  /**
   * Upserts one settings row, keyed by its Int id, on a write connection.
   */
  public override suspend fun upsertSettings(entity: SettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSettingsEntity.upsert(_connection, entity)
  }

  /**
   * Upserts one theory row. Because the update rewrites backupPayload too, a null backup replaces
   * a stored one.
   */
  public override suspend fun upsertTheory(entity: TheoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTheoryEntity.upsert(_connection, entity)
  }

  /**
   * The Flow runs the query when collected and again each time Room's invalidation tracker sees a
   * write to projects. Soft-deleted rows are left out, and the newest updatedAt comes first.
   */
  public override fun observeProjects(): Flow<List<ProjectSummary>> {
    val _sql: String = "SELECT id, title, updatedAt, lessonId, activeAttemptId, alternateVariant FROM projects WHERE deletedAt IS NULL ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ProjectSummary> = mutableListOf()
        // Columns are read by position, 0 to 5, in the order of the SELECT list. Reordering that
        // list without changing these getters would put values into the wrong fields.
        while (_stmt.step()) {
          val _item: ProjectSummary
          val _tmpId: String
          _tmpId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(2)
          val _tmpLessonId: String?
          if (_stmt.isNull(3)) {
            _tmpLessonId = null
          } else {
            _tmpLessonId = _stmt.getText(3)
          }
          val _tmpActiveAttemptId: String?
          if (_stmt.isNull(4)) {
            _tmpActiveAttemptId = null
          } else {
            _tmpActiveAttemptId = _stmt.getText(4)
          }
          val _tmpAlternateVariant: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(5)) {
            _tmp = null
          } else {
            // The integer is narrowed to Int and then tested against zero below. A NULL column
            // stays null instead of becoming false.
            _tmp = _stmt.getLong(5).toInt()
          }
          _tmpAlternateVariant = _tmp?.let { it != 0 }
          _item = ProjectSummary(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpLessonId,_tmpActiveAttemptId,_tmpAlternateVariant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This runs the same query as observeProjects once, on a read-only connection, and returns a
   * snapshot taken at call time. It is not updated when the table changes.
   */
  public override suspend fun projects(): List<ProjectSummary> {
    val _sql: String = "SELECT id, title, updatedAt, lessonId, activeAttemptId, alternateVariant FROM projects WHERE deletedAt IS NULL ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ProjectSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectSummary
          val _tmpId: String
          _tmpId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(2)
          val _tmpLessonId: String?
          if (_stmt.isNull(3)) {
            _tmpLessonId = null
          } else {
            _tmpLessonId = _stmt.getText(3)
          }
          val _tmpActiveAttemptId: String?
          if (_stmt.isNull(4)) {
            _tmpActiveAttemptId = null
          } else {
            _tmpActiveAttemptId = _stmt.getText(4)
          }
          val _tmpAlternateVariant: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(5)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(5).toInt()
          }
          _tmpAlternateVariant = _tmp?.let { it != 0 }
          _item = ProjectSummary(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpLessonId,_tmpActiveAttemptId,_tmpAlternateVariant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only soft-deleted rows are returned, with the most recent deletion first and ties broken by id
   * so the order is stable. The summary's updatedAt is the last update time, not the deletion
   * time, because deletedAt is not selected.
   */
  public override fun observeDeletedProjects(): Flow<List<ProjectSummary>> {
    val _sql: String = "SELECT id, title, updatedAt, lessonId, activeAttemptId, alternateVariant FROM projects WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC, id"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ProjectSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectSummary
          val _tmpId: String
          _tmpId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(2)
          val _tmpLessonId: String?
          if (_stmt.isNull(3)) {
            _tmpLessonId = null
          } else {
            _tmpLessonId = _stmt.getText(3)
          }
          val _tmpActiveAttemptId: String?
          if (_stmt.isNull(4)) {
            _tmpActiveAttemptId = null
          } else {
            _tmpActiveAttemptId = _stmt.getText(4)
          }
          val _tmpAlternateVariant: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(5)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(5).toInt()
          }
          _tmpAlternateVariant = _tmp?.let { it != 0 }
          _item = ProjectSummary(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpLessonId,_tmpActiveAttemptId,_tmpAlternateVariant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SELECT * with no deletedAt filter, so soft-deleted projects are returned too. Columns are
   * found by name, and getColumnIndexOrThrow throws if a column is missing. Only the first row is
   * read, and null is returned when there is none.
   */
  public override suspend fun project(id: String): ProjectEntity? {
    val _sql: String = "SELECT * FROM projects WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _columnIndexOfBackupJson: Int = getColumnIndexOrThrow(_stmt, "backupJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfActiveAttemptId: Int = getColumnIndexOrThrow(_stmt, "activeAttemptId")
        val _columnIndexOfAlternateVariant: Int = getColumnIndexOrThrow(_stmt, "alternateVariant")
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          val _tmpBackupJson: String?
          if (_stmt.isNull(_columnIndexOfBackupJson)) {
            _tmpBackupJson = null
          } else {
            _tmpBackupJson = _stmt.getText(_columnIndexOfBackupJson)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpLessonId: String?
          if (_stmt.isNull(_columnIndexOfLessonId)) {
            _tmpLessonId = null
          } else {
            _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          }
          val _tmpActiveAttemptId: String?
          if (_stmt.isNull(_columnIndexOfActiveAttemptId)) {
            _tmpActiveAttemptId = null
          } else {
            _tmpActiveAttemptId = _stmt.getText(_columnIndexOfActiveAttemptId)
          }
          val _tmpAlternateVariant: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfAlternateVariant)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfAlternateVariant).toInt()
          }
          _tmpAlternateVariant = _tmp?.let { it != 0 }
          _result = ProjectEntity(_tmpId,_tmpTitle,_tmpSnapshotJson,_tmpBackupJson,_tmpUpdatedAt,_tmpDeletedAt,_tmpLessonId,_tmpActiveAttemptId,_tmpAlternateVariant)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1. A missing id and a soft-deleted id both
   * give false.
   */
  public override suspend fun isActiveProject(id: String): Boolean {
    val _sql: String = "SELECT EXISTS (SELECT 1 FROM projects WHERE id = ? AND deletedAt IS NULL)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // This branch covers a step that returns no row. The query above always produces one
          // row, so the answer from EXISTS is what decides the result.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every attempt for every lesson, newest updatedAt first. It returns an empty list when
   * the table is empty.
   */
  public override suspend fun attempts(): List<AttemptEntity> {
    val _sql: String = "SELECT * FROM attempts ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttemptEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AttemptEntity(_tmpId,_tmpLessonId,_tmpPayload,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the row with id 1 and returns null when that row does not exist yet, for example
   * before the first upsertSettings.
   */
  public override suspend fun settings(): SettingsEntity? {
    val _sql: String = "SELECT * FROM settings WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: SettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = SettingsEntity(_tmpId,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the row with id 1. backupPayload comes back as null when the stored column is NULL.
   */
  public override suspend fun theory(): TheoryEntity? {
    val _sql: String = "SELECT * FROM theory_learning WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfBackupPayload: Int = getColumnIndexOrThrow(_stmt, "backupPayload")
        val _result: TheoryEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpBackupPayload: String?
          if (_stmt.isNull(_columnIndexOfBackupPayload)) {
            _tmpBackupPayload = null
          } else {
            _tmpBackupPayload = _stmt.getText(_columnIndexOfBackupPayload)
          }
          _result = TheoryEntity(_tmpId,_tmpPayload,_tmpBackupPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets deletedAt to the given time whether or not the project was already deleted, so a second
   * call overwrites the first time. updatedAt is not changed. The result is 1 when the id exists
   * and 0 when it does not.
   */
  public override suspend fun markDeleted(id: String, time: Long): Int {
    val _sql: String = "UPDATE projects SET deletedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Reads the count of rows changed by the last statement on this connection. It has to run
        // after step() and on the same connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The deletedAt IS NOT NULL condition makes this return 0 and change nothing for an active or
   * unknown id. On a match it clears deletedAt and sets updatedAt to the given time, which puts
   * the project first in observeProjects.
   */
  public override suspend fun restoreDeleted(id: String, time: Long): Int {
    val _sql: String = "UPDATE projects SET deletedAt = NULL, updatedAt = ? WHERE id = ? AND deletedAt IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Reports how many rows the restore changed: 1 when a trashed project was restored, 0
        // otherwise.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because no type converters are used. The Boolean? to integer mapping is
     * done inline in the bind and read code above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
