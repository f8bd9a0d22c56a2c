/*
 * Creates and opens the SQLite file that holds the download tasks and their chunks. The first time
 * the file is opened, SQLiteOpenHelper calls onCreate, which builds both tables from the column
 * names in DownloadDbContract. When DATABASE_VERSION rises above the stored version, onUpgrade
 * drops both tables and builds them again.
 */
package com.garnevan.browser2.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which deletes all
     * stored tasks and chunks.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "downloads.db";

    /**
     * With AUTOINCREMENT, SQLite gives each new row an id larger than any id the table has used
     * before, so ids of deleted tasks are not handed out again.
     */
    private static final String CREATE_TABLE_TASK = "CREATE TABLE tasks ("
            + DownloadDbContract.TaskEntry.TASK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DownloadDbContract.TaskEntry.TASK_NAME + " VARCHAR( 128 ) NOT NULL, "
            + DownloadDbContract.TaskEntry.TASK_SIZE + " INTEGER, "
            + DownloadDbContract.TaskEntry.TASK_STATE + " INT( 3 ), "
            + DownloadDbContract.TaskEntry.TASK_URL + " VARCHAR( 256 ), "
            + DownloadDbContract.TaskEntry.TASK_PERCENT + " INT( 3 ), "
            + DownloadDbContract.TaskEntry.TASK_NUMBER_OF_CHUNKS + " INT( 2 ), "
            + DownloadDbContract.TaskEntry.TASK_NOTIFY + " BOOLEAN, "
            + DownloadDbContract.TaskEntry.TASK_RESUME_ABLE + " BOOLEAN, "
            + DownloadDbContract.TaskEntry.TASK_PRIORITY + " BOOLEAN, "
            + DownloadDbContract.TaskEntry.TASK_SAVE_ADDRESS + " VARCHAR( 256 ), "
            + DownloadDbContract.TaskEntry.TASK_MIME_TYPE + " VARCHAR( 128 ), "
            + DownloadDbContract.TaskEntry.TASK_TIME_IN_MILLIS + " INTEGER );";

    /**
     * task_id is a plain integer with no foreign key, so deleting a task row leaves its chunk rows
     * in place unless they are deleted separately.
     */
    private static final String CREATE_TABLE_CHUNK = "CREATE TABLE chunks ("
            + DownloadDbContract.ChunkEntry.CHUNK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DownloadDbContract.ChunkEntry.CHUNK_TASK_ID + " INTEGER, "
            + DownloadDbContract.ChunkEntry.CHUNK_BEGIN + " INTEGER, "
            + DownloadDbContract.ChunkEntry.CHUNK_END + " INTEGER, "
            + DownloadDbContract.ChunkEntry.CHUNK_COMPLETED + " BOOLEAN, "
            + DownloadDbContract.ChunkEntry.CHUNK_PAUSED + " BOOLEAN, "
            + DownloadDbContract.ChunkEntry.CHUNK_HAS_ERROR + " BOOLEAN, "
            + DownloadDbContract.ChunkEntry.CHUNK_LAST_ERROR + " INTEGER);";

    public DownloadDbHelper (Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_TASK);
        database.execSQL(CREATE_TABLE_CHUNK);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Nothing is migrated: each table is dropped and recreated empty.
        database.execSQL("DROP TABLE IF EXISTS tasks");
        database.execSQL("DROP TABLE IF EXISTS chunks");
        onCreate(database);
    }
}
