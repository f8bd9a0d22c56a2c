/*
 * Data access layer over BookmarkHelper for saving, reading, updating and removing bookmarks,
 * matching rows by URL. Both query methods hand back an open Cursor that the caller must close;
 * updateBookmarkFavicon closes the one it opens itself. insertBookmark closes its database after
 * writing, and later calls get a fresh handle from the helper.
 */
package com.garnevan.browser2.bookmark.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garnevan.browser2.bookmark.Bookmark;

import java.util.ArrayList;

public class BookmarkTracker {
	private BookmarkHelper helper;

	public BookmarkTracker(Context context) {
		helper = new BookmarkHelper(context);
	}

	public void insertBookmark(Bookmark bookmark) throws SQLException{
		SQLiteDatabase sqLiteDatabase= helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_URL_WEB, bookmark.getUrl());
		contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_TITLE_WEB, bookmark.getTitle());
		contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_THUMBNAIL_WEB, bookmark.getThumbnailInByte());

		// SQLiteDatabase.insert returns -1 on a failed insert instead of throwing, and that result
		// is not checked here.
		sqLiteDatabase.insert(BookmarkHelper.BookmarkContract.TABLE_NAME,  null, contentValues);
		sqLiteDatabase.close();
	}

	public Cursor queryAllBookmark() throws SQLException{
		SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
		String sql = "SELECT * FROM " + BookmarkHelper.BookmarkContract.TABLE_NAME;
		// The database stays open because the returned cursor reads from it.
		return sqLiteDatabase.rawQuery(sql, null);
	}

	public Cursor queryBookmark(String url) throws SQLException{
		SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
		String sql = "SELECT * FROM " + BookmarkHelper.BookmarkContract.TABLE_NAME
				+ " WHERE " + BookmarkHelper.BookmarkContract.COLUMN_URL_WEB + "=?";
		String[] args = new String[] {url};
		return sqLiteDatabase.rawQuery(sql, args);
	}

	public void deleteBookmark(String url) throws SQLException{
		String[] args = new String[] {url};
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		// Deletes every row whose URL matches, so duplicate saves of one page all go at once.
		sqLiteDatabase.delete(BookmarkHelper.BookmarkContract.TABLE_NAME,
				BookmarkHelper.BookmarkContract.TABLE_NAME + "."
				+ BookmarkHelper.BookmarkContract.COLUMN_URL_WEB + " = ?",
				args);
	}

	public void deleteAll() throws SQLException{
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		// A null where clause removes all rows.
		sqLiteDatabase.delete(BookmarkHelper.BookmarkContract.TABLE_NAME, null, null);
	}

	public void updateBookmarkFavicon(Bookmark bookmark) throws SQLException{
		Cursor cursor = queryBookmark(bookmark.getUrl());
		// A URL with no stored row, e.g. one removed meanwhile, is left alone.
		if (cursor != null && cursor.moveToFirst()) {
			// Column 0 is _id under the CREATE order; only the first matching row is updated even
			// when the URL appears more than once.
			long id = cursor.getLong(0);
			SQLiteDatabase sqLiteDatabase= helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_URL_WEB, bookmark.getUrl());
			contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_TITLE_WEB, bookmark.getTitle());
			contentValues.put(BookmarkHelper.BookmarkContract.COLUMN_THUMBNAIL_WEB, bookmark.getThumbnailInByte());

			// URL and title are written again along with the thumbnail, so a changed title on the
			// bookmark also replaces the stored one.
			sqLiteDatabase.update(BookmarkHelper.BookmarkContract.TABLE_NAME,
					contentValues, "_id= " + id, null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	public void close() {
		helper.close();
	}

	/**
	 * Each bookmark is a separate insert with its own open and close and no wrapping transaction,
	 * so rows before a failure stay saved.
	 */
	public void bulkInsert(ArrayList<Bookmark> bookmarks) throws SQLException{
		for (Bookmark bookmark : bookmarks){
			insertBookmark(bookmark);
		}
	}
}
