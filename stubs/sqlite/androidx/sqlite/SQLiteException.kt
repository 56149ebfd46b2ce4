// Stand-in for the Android host's androidx.sqlite.SQLiteException. On a device this name is a
// typealias of android.database.SQLException, and Room's Android runtime catches that type (the
// upsert falls back to UPDATE on a key conflict). The JVM build of the bundled driver, which runs the
// app under Robolectric, throws its own class instead; this one keeps its name and constructor and
// extends the Android type, as on a device. It builds with the app, ahead of the driver's own class.
package androidx.sqlite

class SQLiteException(message: String) : android.database.SQLException(message)
