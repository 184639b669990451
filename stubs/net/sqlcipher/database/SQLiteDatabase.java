// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (net.zetetic android-database-sqlcipher),
// whose native library is Android-only: every call is handed on to Android's own SQLite
// (android.database.sqlite.SQLiteDatabase). Keys are accepted and not applied, so the files are plain SQLite.
// Only the members the app calls.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs nothing loaded. */
    public static synchronized void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook databaseHook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        // SQLCipher calls preKey before the key is applied and postKey after; here no key is applied in between.
        if (databaseHook != null) {
            databaseHook.preKey(database);
            databaseHook.postKey(database);
        }
        return database;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void rawExecSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void close() {
        db.close();
    }
}
