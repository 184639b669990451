/*
 * Creates and upgrades the schema of "history.db" that HistoryDao reads and writes. onCreate
 * builds every table of version 103 directly. onUpgrade runs, in order, each step whose version is
 * above the stored one, so a database from any earlier version ends up with the same tables. The
 * table helpers use IF NOT EXISTS, so running one on a table that already exists does not fail.
 */
package history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDbHelper extends SQLiteOpenHelper {

	HistoryDbHelper(Context context) {
		// Raising this version makes SQLiteOpenHelper call onUpgrade with the stored old version
		// on the next open.
		super(context, getDatabaseName(context), null, 103);
	}

	private void migrateToVersion101(SQLiteDatabase database) {
		// Adding a column without a default leaves existing rows null in it.
		// HistoryDao.getBookmarksByGroup reads those rows as group "".
		database.execSQL("ALTER TABLE " + "bookmarks" + " ADD COLUMN " + "bookmarks_group_id" + " TEXT");
		createBookmarksGroupsTable(database);
	}

	private void createBookmarksGroupsTable(SQLiteDatabase database) {
		String CREATE_TABLE = "CREATE" + " "
				+ "TABLE IF NOT EXISTS" + " " + "bookmarks_groups" + " "
				+ "(" + "bookmarks_group_id" + " " + "TEXT" + ","
				+ "bookmarks_group_title" + " " + "TEXT" + ")";
		database.execSQL(CREATE_TABLE);
	}

	private void createReportAddingInstructionsTable(SQLiteDatabase database) {
		String CREATE_TABLE = "CREATE" + " "
				+ "TABLE IF NOT EXISTS" + " " + "report_adding_instructions_keys" + " "
				+ "(" + "instructions_keys_key" + " " + "TEXT" + ")";
		database.execSQL(CREATE_TABLE);
	}
	private void createReportAddingPdfInstructionsTable(SQLiteDatabase database) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "report_adding_pdf_instructions_keys"
				+ " (" + "instructions_keys_key" + " " + "TEXT" + ")";
		database.execSQL(CREATE_TABLE);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String CREATE_TABLE = "CREATE" + " "
				+ "TABLE IF NOT EXISTS" + " " + "recent" + " "
				+ "(" + "recent_object_id" + " " + "String" + ","
				+ "recent_object_str_id" + " " + "String" + ","
				+ "recent_title" + " " + "String" + ","
				+ "recent_object_type" + " " + "Integer" + ","
				+ "recent_number" + " " + "Integer" + ")";
		database.execSQL(CREATE_TABLE);
		CREATE_TABLE = "CREATE" + " "
				+ "TABLE IF NOT EXISTS" + " " + "bookmarks" + " "
				+ "(" + "bookmarks_object_id" + " " + "String" + ","
				+ "bookmarks_object_str_id" + " " + "String" + ","
				+ "bookmarks_title" + " " + "String" + ","
				+ "bookmarks_object_type" + " " + "Integer" + ","
				+ "bookmarks_number" + " " + "Integer" + ","
				+ "bookmarks_group_id" + " TEXT default \"\")";
		database.execSQL(CREATE_TABLE);
		// An FTS3 virtual table still exposes rowid, which getSearchHistory orders by and
		// saveSearchQuery deletes by.
		CREATE_TABLE = "CREATE VIRTUAL TABLE" + " " + "search"
				+ " USING fts3 (" + "search_title" + ")";
		database.execSQL(CREATE_TABLE);
		createBookmarksGroupsTable(database);

		createReportAddingInstructionsTable(database);
		createReportAddingPdfInstructionsTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// These are separate ifs rather than else-ifs, so steps add up. A database at version 100
		// runs all three, and one at version 102 runs only the last.
		if (oldVersion < 101) {
			migrateToVersion101(database);
		}
		if (oldVersion < 102) {
			createReportAddingInstructionsTable(database);
		}
		if (oldVersion < 103) {
			createReportAddingPdfInstructionsTable(database);
		}
	}

	private static String getDatabaseName(Context context) {
		return "history.db";
	}
}
