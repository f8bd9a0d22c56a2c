/*
 * Reads and writes download tasks and their chunks through one DownloadDbHelper. Rows are turned
 * into ContentValues and read back from cursors with the helpers in DownloadUtils. Several methods
 * return an open Cursor, and the caller must close it. The single-row lookups close their own
 * cursor and return a Task. Most WHERE clauses are built by string concatenation with quoteValue.
 * The two lookups by file name bind the name as a parameter instead. The owner calls close when it
 * has finished its work, which closes the helper's database.
 */
package com.garnevan.browser2.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.Chunk;
import com.garnevan.browser2.download.DownloadUtils;
import com.garnevan.browser2.download.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DownloadDbTracker {
    private DownloadDbHelper dbHelper;

    public DownloadDbTracker (Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public long insertTask (Task task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = DownloadUtils.taskToContentValues(task);
        long taskID = db.insert("tasks",
                null,
                values);
        return taskID;
    }

    /**
     * Rewrites every column of the row whose id equals task.getId(). The result is true only if at
     * least one row changed, so an unknown id gives false.
     */
    public boolean updateTask (Task task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = DownloadUtils.taskToContentValues(task);
        long result = db.update("tasks",
                values,
                DownloadDbContract.TaskEntry.TASK_ID + "=" + task.getId(),
                null);
        return result != 0;
    }

    // return a cursor of tasks in a state
    public Cursor getTasksInState (int state) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query;

        // A state of ALL or higher returns all tasks; anything lower returns only tasks in exactly
        // that state.
        if (state < DownloadConstants.ALL) {
            query = "SELECT * FROM tasks"
                    + " WHERE " + DownloadDbContract.TaskEntry.TASK_STATE + "=" + quoteValue(state);
        } else {
            query = "SELECT * FROM tasks";
        }

        Cursor c = db.rawQuery(query, null);
        return c;
    }

    // return a cursor of filtered tasks
    public Cursor getTasksWithFilter(int type, int time, int state) {
        // Each filter argument set to 0 means no filter on that field.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String query;
        // The clause starts as just " WHERE ", and later steps compare against this text to decide
        // whether a condition is already present and an " AND " is needed. For example, type 4
        // with state 1 gives a mime_type test, then " AND ", then the state test.
        String subQuery = " WHERE ";

        //filter type
        if (type == 1) {
            subQuery += DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " = " + quoteValue(AppConstants.MIME_TYPE_VIDEO);
        } else if (type == 2) {
            subQuery += DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " = " + quoteValue(AppConstants.MIME_TYPE_IMAGE);
        } else if (type == 3) {
            subQuery += DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " = " + quoteValue(AppConstants.MIME_TYPE_TEXT_HTML);
        } else if (type == 4) {
            subQuery += DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " != " + quoteValue(AppConstants.MIME_TYPE_VIDEO)
                    + " AND " + DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " != " + quoteValue(AppConstants.MIME_TYPE_IMAGE)
                    + " AND " + DownloadDbContract.TaskEntry.TASK_MIME_TYPE
                    + " != " + quoteValue(AppConstants.MIME_TYPE_TEXT_HTML);
        }

        //filter state
        if (state != 0) {
            if (!subQuery.equals(" WHERE ")) {
                subQuery += " AND ";
            }
            // state 1 selects only END tasks; any other nonzero value selects all tasks not in
            // END.
            if (state == 1) {
                subQuery += DownloadDbContract.TaskEntry.TASK_STATE
                        + " = " + quoteValue(DownloadConstants.END);
            } else {
                subQuery += DownloadDbContract.TaskEntry.TASK_STATE
                        + " != " + quoteValue(DownloadConstants.END);
            }
        }

        //filter time
        if (time != 0) {
            if (!subQuery.equals(" WHERE ")) {
                subQuery += " AND ";
            }

            // Starts from midnight today. Time 2 moves back to the first day of the week, which
            // depends on the Calendar's locale, and time 3 moves back to the 1st of the month. Any
            // other nonzero value keeps midnight today.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.SECOND);
            today.clear(Calendar.MILLISECOND);

            if (time == 2) {
                today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
            } else if (time == 3) {
                today.set(Calendar.DAY_OF_MONTH, 1);
            }

            // The comparison is strict, so a task stamped exactly at the cut-off millisecond is
            // left out.
            subQuery += DownloadDbContract.TaskEntry.TASK_TIME_IN_MILLIS
                    + " > " + quoteValue(today.getTimeInMillis());
        }

        if (!subQuery.equals(" WHERE ")) {
            query = "SELECT * FROM tasks" + subQuery;
        } else {
            query = "SELECT * FROM tasks";
        }

        // Newest tasks come first.
        query += " ORDER BY " + DownloadDbContract.TaskEntry.TASK_TIME_IN_MILLIS + " DESC";
        // If rawQuery throws an SQLException, the exception is swallowed and the method returns
        // null, so callers must check for null.
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLException ignored) {
        }
        return cursor;
    }

    public Cursor getUnCompletedTasks () {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query;

        // Every task whose state is neither END nor ERROR_INVALID_URL.
        query = "SELECT * FROM tasks"
                + " WHERE " + DownloadDbContract.TaskEntry.TASK_STATE + "!="
                + quoteValue(DownloadConstants.END)
                + " AND " + DownloadDbContract.TaskEntry.TASK_STATE + "!="
                + quoteValue(DownloadConstants.ERROR_INVALID_URL);

        return db.rawQuery(query, null);
    }

    /**
     * When no row matches, the result is a new, empty Task rather than null.
     */
    public Task getTaskInfoFromId(int taskID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT * FROM tasks"
                + " WHERE " + DownloadDbContract.TaskEntry.TASK_ID + "=" + quoteValue(taskID);

        Cursor c = db.rawQuery(query, null);
        Task task = new Task();
        if (c.moveToFirst()) {
            task = DownloadUtils.cursorToTask(c);
        }
        c.close();
        return task;
    }

    public Task getTaskInfoFromFileName(String fileName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM tasks"
                + " WHERE " + DownloadDbContract.TaskEntry.TASK_NAME
                + " = ?";

        // The name is passed as a bound argument, so quotes inside a file name do not change the
        // SQL. Only the first matching row is returned.
        Cursor c = db.rawQuery(query, new String[]{fileName});
        Task task = new Task();
        if (c != null) {
            if (c.moveToFirst()) {
                task = DownloadUtils.cursorToTask(c);
            }
        }
        c.close();
        return task;
    }

    public  boolean deleteTask(int taskID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = DownloadDbContract.TaskEntry.TASK_ID + " = " + quoteValue(taskID);
        return db.delete("tasks", where, null) != 0;
    }

    public boolean containsTask (String fileName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        String query = "SELECT * FROM tasks"
                + " WHERE " + DownloadDbContract.TaskEntry.TASK_NAME + " = ?";

        Cursor c = db.rawQuery(query, new String[]{fileName});
        // Only whether any row matches matters here. Moving the cursor has no effect on the
        // result.
        if (c.getCount() != 0) {
            result = true;
            c.moveToFirst();
        }
        c.close();
        return result;
    }

    /**
     * Insert chunks into database. Return first chunk ID
     * @param task task contains all the information to create the chunks
     * @return id of first chunk in database corresponding with this task
     */
    public int insertChunks(Task task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int firstChunkID;

        // A known size is split into getNumberOfChunks() inclusive byte ranges. For example, size
        // 1000 with 4 chunks gives partSize 250 and the ranges 0–250, 251–500, 501–750 and
        // 751–999. The first chunk holds 251 bytes and the last holds whatever is left.
        if (task.getSize() != 0) {
            ContentValues values;
            long lastChunkId = 0;

            long offset = 0;
            long partSize = task.getSize()/task.getNumberOfChunks();
            Chunk chunk;

            for (int i = 0; i < task.getNumberOfChunks(); i ++) {
                chunk = new Chunk(task.getId());
                // Every chunk after the first starts one byte past the previous chunk's end,
                // because ends are inclusive.
                if (i == 0) {
                    chunk.setBegin(offset);
                } else {
                    chunk.setBegin(offset + 1);
                }

                if (i == task.getNumberOfChunks() - 1) {
                    // Ends are inclusive, so the last chunk ends at the file's last byte.
                    chunk.setEnd(task.getSize() - 1);
                } else {
                    chunk.setEnd(offset + partSize);
                    offset += partSize;
                }
                //build content value for insert
                values = DownloadUtils.chunkToContentValues(chunk);
                lastChunkId = db.insert("chunks",
                        null,
                        values);
            }
            // This takes the first id to be the last id minus the count plus one, which relies on
            // the chunk rows getting consecutive ids. For example, with 4 chunks and a last id of
            // 12, the first id is 9, and AsyncStartDownload creates chunk files 9 to 12.
            firstChunkID = (int)lastChunkId - task.getNumberOfChunks() + 1;
        } else {
            // With an unknown size, a single chunk row is stored with whatever begin and end a new
            // Chunk has, and its id is returned.
            Chunk chunk = new Chunk(task.getId());
            ContentValues values = DownloadUtils.chunkToContentValues(chunk);
            firstChunkID = (int) db.insert("chunks",
                    null,
                    values);
        }

        return firstChunkID;
    }

    public List<Chunk> getChunksFromTaskId(int taskID) {
        List<Chunk> chunks = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // SQLite treats "==" the same as "=". A task with no chunks gives an empty list.
        String query = "SELECT * FROM chunks"
                + " WHERE "
                + DownloadDbContract.ChunkEntry.CHUNK_TASK_ID
                + " == "
                + taskID;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                chunks.add(DownloadUtils.cursorToChunk(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chunks;
    }

    /**
     * Deletes a single chunk by its own id, not all chunks of a task.
     */
    public boolean deleteChunks(int chunkID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = DownloadDbContract.ChunkEntry.CHUNK_ID + "=" + quoteValue(chunkID);
        return db.delete("chunks", where, null) != 0;
    }

    /**
     * Returns true only if a chunk row with chunk.getId() existed and was updated.
     */
    public boolean updateChunk (Chunk chunk) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = DownloadUtils.chunkToContentValues(chunk);
        long result = db.update("chunks",
                values,
                DownloadDbContract.ChunkEntry.CHUNK_ID + "=" + chunk.getId(),
                null);
        return result != 0;
    }

    /**
     * Wraps the value in single quotes. When a quoted number is compared with an INTEGER-affinity
     * column such as state or id, SQLite applies the column's affinity, so '3' still matches 3.
     */
    private String quoteValue (int value) {
        return "'" + value + "'";
    }

    private String quoteValue (long value) {
        return "'" + value + "'";
    }

    /**
     * The text is put between quotes as it is, without escaping. It is used here only with the
     * mime-type constants.
     */
    private String quoteValue (String value) {
        return "'" + value + "'";
    }

    /**
     * Closes the helper, which closes the database it opened. A later call to get a readable or
     * writable database opens it again.
     */
    public void close () {
        dbHelper.close();
    }
}
