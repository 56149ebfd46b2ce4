// Test class-path stand-in for sqlite-jvm's androidx.sqlite.SQLiteException. On Android this name is
// a typealias of android.database.SQLException, and Room's Android runtime catches that type (the
// upsert falls back to UPDATE on a key conflict). The JVM build of the bundled driver, which runs the
// app under Robolectric, throws its own class instead; this one keeps its name and constructor and
// extends the Android type, as on a device.
package androidx.sqlite

class SQLiteException(message: String) : android.database.SQLException(message)
