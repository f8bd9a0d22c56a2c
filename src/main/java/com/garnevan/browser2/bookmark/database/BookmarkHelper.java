/*
 * SQLiteOpenHelper for the bookmark database, a single table of URL, title and thumbnail blob
 * keyed by _id. Any version change drops the table and creates it again, so every stored bookmark
 * is lost on upgrade.
 */
package com.garnevan.browser2.bookmark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BookmarkHelper extends SQLiteOpenHelper{
	private static final int BOOKMARK_DATABASE_VERSION = 1;
	private static final String BOOKMARK_DATABASE_NAME = "bookmarks.db";

	BookmarkHelper(Context context) {
		super(context, BOOKMARK_DATABASE_NAME, null, BOOKMARK_DATABASE_VERSION);
	}

	/**
	 * The numeric ids match the column order in the CREATE statement, _id 0, url 1, title 2,
	 * thumbnail 3, so they work as cursor indexes for SELECT *.
	 */
	public class BookmarkContract implements BaseColumns {
		static final String TABLE_NAME = "table_bookmark";
		static final String COLUMN_URL_WEB = "web_url";
		static final String COLUMN_TITLE_WEB = "web_title";
		static final String COLUMN_THUMBNAIL_WEB = "web_thumbnail";

		public static final int COLUMN_URL_ID = 1;
		public static final int COLUMN_TITLE_ID = 2;
		public static final int COLUMN_THUMBNAIL_ID = 3;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// URL has no unique constraint, so saving the same page twice yields two rows; _id as
		// INTEGER PRIMARY KEY is the row id.
		String CREATE_TABLE = "CREATE TABLE " + BookmarkContract.TABLE_NAME
				+ "("
				+ BookmarkContract._ID + " INTEGER PRIMARY KEY, "
				+ BookmarkContract.COLUMN_URL_WEB + " TEXT NOT NULL, "
				+ BookmarkContract.COLUMN_TITLE_WEB + " TEXT NOT NULL, "
				+ BookmarkContract.COLUMN_THUMBNAIL_WEB + " BLOB)";
		db.execSQL(CREATE_TABLE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop then recreate, with no data migration between versions.
		String DROP_BOOKMARKS_TABLE = "DROP TABLE IF EXISTS " + BookmarkContract.TABLE_NAME;
		db.execSQL(DROP_BOOKMARKS_TABLE);
		onCreate(db);
	}
}
