/*
 * Stores bookmarks in one SQLite table in bookmarks.db, through a SQLiteOpenHelper created in
 * onCreate. query, insert and delete pass the caller's projection, selection and values straight
 * to that table; the Uri is used only to build the Uri returned for an inserted row. update
 * changes nothing and returns 0, and getType returns null.
 */
package fc.manager.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import fc.manager.adapters.Bookmark;

/**
 * Saved bookmarks behind Bookmark.CONTENT_URI. The table's columns are bookmark_path then
 * bookmark_name, so a query without projection reads them at index 0 and 1.
 */
public class BookmarksProvider extends ContentProvider {

	private static final String TABLE = "bookmarks";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Schema version 1 with an empty onUpgrade, so a version change would leave the table as
		// it is.
		mHelper = new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// No key column is declared; the id that insert returns is SQLite's built-in
				// rowid.
				db.execSQL("CREATE TABLE " + TABLE + " (" + Bookmark.PATH + " TEXT, " + Bookmark.NAME + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// insert returns -1 on failure, which becomes null; otherwise the new row id is appended,
		// giving for example ".../5".
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// As with SQLiteDatabase.delete, a null selection removes every row; the count of removed
		// rows is returned.
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
