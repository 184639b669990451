// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: the callbacks around keying a
// database, called by the stand-in SQLiteDatabase.openOrCreateDatabase (which applies no key).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
