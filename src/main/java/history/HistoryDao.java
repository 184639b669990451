/*
 * Keeps the app's local history in SQLite: recently viewed objects, bookmarks sorted into named
 * groups, past search queries and two sets of instruction keys. Most save methods first delete any
 * matching row and then insert, so saving an item again replaces it and gives it a newer rowid.
 * The read methods that need newest-first order sort by rowid descending. setDrugBookmarksGroups
 * runs removeBookmark and saveBookmark inside one transaction. The constructor opens the database,
 * which creates or upgrades the schema before any other call.
 */
package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.RecentRecord;

public class HistoryDao {
	/**
	 * Log tag for failures caught inside the transactional methods.
	 */
	private static final String TAG = "a";

	private static final String CLASS_TAG = HistoryDao.class.getSimpleName() + "P";

	/**
	 * Every method asks this helper for its database on each call rather than holding one.
	 */
	private HistoryDbHelper dbHelper;

	/**
	 * Asking for the writable database here runs HistoryDbHelper.onCreate or onUpgrade at once,
	 * and the purge below then runs on every construction.
	 */
	public HistoryDao(Context context) {
		dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// drop records left without a string id
		database.delete(
				"bookmarks",
				"bookmarks_object_str_id" + " is null",
				null);
		database.delete(
				"recent",
				"recent_object_str_id" + " is null",
				null);
	}

	/**
	 * Copies the cursor's current row into a new record. The query must name rowid explicitly, as
	 * "SELECT rowid,*" does, because SELECT * leaves out SQLite's hidden rowid.
	 */
	private BookmarkRecord readBookmarkRecord(Cursor c) {
		BookmarkRecord item = new BookmarkRecord();
		item.rowid = c.getInt(c.getColumnIndex("rowid"));
		item.title = c.getString(c.getColumnIndex("bookmarks_title"));
		item.objectStrId = c.getString(c.getColumnIndex("bookmarks_object_str_id"));
		item.objectId = c.getInt(c.getColumnIndex("bookmarks_object_id"));
		item.objectType = c.getInt(c.getColumnIndex("bookmarks_object_type"));
		item.number = c.getInt(c.getColumnIndex("bookmarks_number"));
		item.groupId = c.getString(c.getColumnIndex("bookmarks_group_id"));
		return item;
	}

	/**
	 * Same mapping as readBookmarkRecord for the recent table, which has no group column.
	 */
	private RecentRecord readRecentRecord(Cursor c) {
		RecentRecord item = new RecentRecord();
		item.rowid = c.getInt(c.getColumnIndex("rowid"));
		item.title = c.getString(c.getColumnIndex("recent_title"));
		item.objectId = c.getInt(c.getColumnIndex("recent_object_id"));
		item.objectStrId = c.getString(c.getColumnIndex("recent_object_str_id"));
		item.objectType = c.getInt(c.getColumnIndex("recent_object_type"));
		item.number = c.getInt(c.getColumnIndex("recent_number"));

		return item;
	}

	/**
	 * After the call, record.rowid holds the new row's id.
	 */
	public void saveBookmark(BookmarkRecord record) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("bookmarks_title", record.title);
		values.put("bookmarks_object_id", record.objectId);
		values.put("bookmarks_object_str_id", record.objectStrId);
		values.put("bookmarks_object_type", record.objectType);
		values.put("bookmarks_number", record.number);
		values.put("bookmarks_group_id", TextUtils.isEmpty(record.groupId) ? "" : record.groupId);

		// Deleting before inserting keeps one row per object id, type and group, so saving the
		// same drug into the same group twice leaves a single row. An empty or null groupId is
		// stored and compared as the empty string, which is the column default.
		database.delete("bookmarks",
				"bookmarks_object_id" + " = " + record.objectId +
				" AND "+"bookmarks_object_type"+ "=" +record.objectType+
				" AND "+"bookmarks_group_id"+"=?",
				new String[] { TextUtils.isEmpty(record.groupId) ? "" : record.groupId });

		// insert returns -1 when the row cannot be written, so record.rowid then becomes -1.
		record.rowid = database.insert("bookmarks", "", values);
	}

	/**
	 * Deletes any earlier row with the same numeric object id and type, then inserts, so a
	 * revisited object gets the newest rowid and getRecentRecords lists it first. Example: viewing
	 * objects 5, 7 and then 5 again leaves one row for 7 and a newer one for 5, so the list reads
	 * 5, 7.
	 */
	public void saveRecent(RecentRecord record) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("recent_title", record.title);
		values.put("recent_object_id", record.objectId);
		values.put("recent_object_str_id", record.objectStrId);
		values.put("recent_object_type", record.objectType);
		values.put("recent_number", record.number);

		database.delete("recent",
				"recent_object_id" + " = " + record.objectId+
				" AND "+"recent_object_type"+"="+record.objectType,
				null);

		record.rowid = database.insert("recent", "", values);
	}

	/**
	 * A null or empty query is logged and ignored.
	 */
	public void saveSearchQuery(String s) {
		if (TextUtils.isEmpty(s)) {
			Log.e("searchhistory", "s is empty");
			return;
		}
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Removes earlier entries equal to s before re-inserting, so a repeated query moves to the
		// top of getSearchHistory instead of appearing twice. NOCASE ignores ASCII case, so
		// "Aspirin" also replaces an earlier "aspirin".
		database.delete(
				"search",
				"rowid in (select rowid from " + "search" + " where "
				+ "search_title"
				+ " = ? COLLATE NOCASE);",
				new String[] { s });
		ContentValues values = new ContentValues();
		values.put("search_title", s);
		database.insert("search", "", values);
	}

	/**
	 * A null where clause deletes every row of the table. The next two methods do the same for
	 * their tables.
	 */
	public void clearBookmarks() {
		dbHelper.getWritableDatabase().delete("bookmarks", null, null);
	}

	public void clearRecent() {
		dbHelper.getWritableDatabase().delete("recent", null, null);
	}

	public void clearSearch() {
		dbHelper.getWritableDatabase().delete("search", null, null);
	}

	/**
	 * Deletes the group's bookmarks and its group row in one transaction, so both go or neither
	 * does. On an exception the failure is logged, and the transaction ends without being marked
	 * successful, which rolls it back.
	 */
	public void removeBookmarksGroup(String groupId) {
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			dbHelper.getWritableDatabase().delete(
					"bookmarks",
					"bookmarks_group_id" + " = ?",
					new String[] { String.valueOf(groupId) });
			dbHelper.getWritableDatabase().delete(
					"bookmarks_groups",
					"bookmarks_group_id" + " = ?",
					new String[] { String.valueOf(groupId) });
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to setDrugBookmarksGroups " + e.getMessage());
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached. Otherwise it
			// rolls back.
			dbHelper.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Matches on the string id and type only, so the object is removed from every group at once.
	 * setDrugBookmarksGroups relies on this before it re-adds the chosen groups.
	 */
	public void removeBookmark(BookmarkRecord rec) {
		dbHelper.getWritableDatabase().delete(
				"bookmarks",
				"bookmarks_object_str_id" + " = ? AND "
				+"bookmarks_object_type" + "=" + rec.objectType,
				new String[] { String.valueOf(rec.objectStrId) });
	}


	/**
	 * Builds a map from group id to that group's bookmarks.
	 */
	public HashMap<String, ArrayList<BookmarkRecord>> getBookmarksByGroup() {
		HashMap<String, ArrayList<BookmarkRecord>> list = new HashMap<String, ArrayList<BookmarkRecord>>();

		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT rowid,*" + " "
						+ "FROM" + " " + "bookmarks"
						+ " " + "ORDER BY rowid DESC;",
						null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			BookmarkRecord item = readBookmarkRecord(c);
			// Rows that were in the table before the group column was added have a null group.
			// They are filed under the same "" key as ungrouped bookmarks.
			if (item.groupId == null)
				item.groupId = "";
			if (!list.containsKey(item.groupId))
				list.put(item.groupId, new ArrayList<BookmarkRecord>());
			list.get(item.groupId).add(item);
			c.moveToNext();
		}
		c.close();
		// Each list is then sorted by title. Collections.sort is stable, so the newest-first rowid
		// order from the query survives only among equal titles.
		for (Map.Entry<String, ArrayList<BookmarkRecord>> groupItems : list.entrySet()) {
			Collections.sort(groupItems.getValue(), new Comparator<BookmarkRecord>() {
				@Override
				public int compare(BookmarkRecord a, BookmarkRecord b) {
					return a.title.compareTo(b.title);
				}
			});
		}
		return list;
	}

	/**
	 * The query has no ORDER BY, so groups come back in whatever order SQLite returns them.
	 */
	public ArrayList<BookmarksGroup> getBookmarksGroups() {
		ArrayList<BookmarksGroup> list = new ArrayList<BookmarksGroup>();

		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT *" + " "
						+ "FROM" + " " + "bookmarks_groups",
						null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			BookmarksGroup item = new BookmarksGroup();
			item.key = c.getString(c.getColumnIndex("bookmarks_group_id"));
			item.title = c.getString(c.getColumnIndex("bookmarks_group_title"));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * Reads at most the 100 newest rows and keeps only the first, newest row for each objectStrId.
	 * saveRecent removes duplicates by numeric id and type, so this step also drops older rows
	 * that share a string id under another type. The limit applies before this filter, so fewer
	 * than 100 records can come back. If an exception occurs, the method returns the records read
	 * up to that point.
	 */
	public ArrayList<RecentRecord> getRecentRecords() {
		ArrayList<RecentRecord> list = new ArrayList<RecentRecord>();
		HashSet<String> duplicates = new HashSet<String>();
		try {
			Cursor c = dbHelper.getReadableDatabase().rawQuery(
					"SELECT rowid,*" + " "
							+ "FROM" + " " + "recent"
							+ " " + "ORDER BY rowid DESC" + " " + "LIMIT 100;",
							null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				RecentRecord item = readRecentRecord(c);
				if (!duplicates.contains(item.objectStrId)) {
					list.add(item);
					duplicates.add(item.objectStrId);
				}
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * Returns every stored key. The set collapses any repeated key into one entry.
	 */
	public HashSet<String> getReportAddingInstructionKeys() {
		HashSet<String> list = new HashSet<String>();
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT *" + " "
						+ "FROM" + " " + "report_adding_instructions_keys",
						null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			list.add(
					c.getString(
							c.getColumnIndex("instructions_keys_key")
							)
					);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * Same as getReportAddingInstructionKeys, but reads the PDF key table.
	 */
	public HashSet<String> getReportAddingPdfInstructionKeys() {
		HashSet<String> list = new HashSet<String>();
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT *" + " "
						+ "FROM" + " " + "report_adding_pdf_instructions_keys",
						null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			list.add(
					c.getString(
							c.getColumnIndex("instructions_keys_key")
							)
					);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * Returns up to 100 queries, newest first. Because saveSearchQuery deletes earlier matches,
	 * each query appears once, ignoring ASCII case.
	 */
	public ArrayList<String> getSearchHistory() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT *" + " "
						+ "FROM" + " " + "search"
						+ " " + "ORDER BY rowid DESC" + " " + "LIMIT 100;",
						null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			list.add(c.getString(c.getColumnIndex("search_title")));
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * Null or empty keys are ignored. A failed delete is logged and rolled back.
	 */
	public void removeReportAddingInstruction(String key) {
		if(TextUtils.isEmpty(key)) {
			return;
		}
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			dbHelper.getWritableDatabase().delete(
					"report_adding_instructions_keys",
					"instructions_keys_key" + " = ?",
					new String[] { key });
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to removeReportAddingInstruction " + e.getMessage());
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * PDF counterpart of removeReportAddingInstruction.
	 */
	public void removeReportAddingPdfInstruction(String key) {
		if(TextUtils.isEmpty(key)) {
			return;
		}
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			dbHelper.getWritableDatabase().delete(
					"report_adding_pdf_instructions_keys",
					"instructions_keys_key" + " = ?",
					new String[] { key });
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to removeReportAddingPDFInstruction " + e.getMessage());
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Deletes and then inserts in one transaction, so each key has at most one row, and adding it
	 * again only gives it a newer rowid.
	 */
	public void addReportAddingInstruction(String key) {
		if(TextUtils.isEmpty(key)) {
			return;
		}
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			dbHelper.getWritableDatabase().delete(
					"report_adding_instructions_keys",
					"instructions_keys_key" + " = ?",
					new String[] { key });
			ContentValues values = new ContentValues();
			values.put("instructions_keys_key", key);
			dbHelper.getWritableDatabase().insert(
					"report_adding_instructions_keys",
					"", values);
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to reportAddingInstruction " + e.getMessage());
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * PDF counterpart of addReportAddingInstruction, writing to its own table.
	 */
	public void addReportAddingPdfInstruction(String key) {
		if(TextUtils.isEmpty(key)) {
			return;
		}
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			dbHelper.getWritableDatabase().delete(
					"report_adding_pdf_instructions_keys",
					"instructions_keys_key" + " = ?",
					new String[] { key });
			ContentValues values = new ContentValues();
			values.put("instructions_keys_key", key);
			dbHelper.getWritableDatabase().insert(
					"report_adding_pdf_instructions_keys",
					"", values);
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to reportAddingPDFInstruction " + e.getMessage());
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Updates the group row whose id matches the key, or inserts one if none matches. If the key
	 * or title is null or empty, only the log line runs. LIKE compares ASCII case-insensitively,
	 * so key "Work" updates a row stored as "work".
	 */
	public void saveBookmarksGroup(BookmarksGroup item) {
		Log.d("DrugsList", "setBookmarksGroup " + item.key + " " + item.title);
		if (TextUtils.isEmpty(item.key) || TextUtils.isEmpty(item.title)) {

		} else {
			SQLiteDatabase database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("bookmarks_group_id", item.key);
			values.put("bookmarks_group_title", item.title);

			int rows=database.update(
					"bookmarks_groups",
					values,
					"bookmarks_group_id" + " " + "LIKE" + " ?",
					new String[] { item.key });
			// update returns the number of rows changed. Zero means no group with this key exists
			// yet.
			if (rows == 0)
				database.insert("bookmarks_groups", "", values);
		}

	}

	/**
	 * Replaces the drug's group membership. removeBookmark first clears the drug from every group,
	 * then one row is saved for each group in the set, reusing the same record with a new groupId
	 * on each pass. An empty set leaves the drug in no group. The nested calls use the same
	 * database, so their writes join this transaction and roll back together.
	 */
	public void setDrugBookmarksGroups(Drug drug, HashSet<String> groups) {
		dbHelper.getWritableDatabase().beginTransaction();
		try {
			BookmarkRecord b = new BookmarkRecord();
			// number is 1 for homeopathy drugs and 0 otherwise.
			b.number = drug.is_homeopathy ? 1 : 0;
			b.objectId = drug.id;
			b.objectStrId = drug.str_id;
			// Drug bookmarks are written with type 1, and removeBookmark matches on this type too.
			b.objectType = 1;
			b.title = drug.nameRu;
			removeBookmark(b);
			for (String group : groups) {
				b.groupId = group;
				saveBookmark(b);
			}
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "failed to setDrugBookmarksGroups " + e.getMessage());
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
	}
}
