/*
 * Has two jobs for the download feature. It builds Intents that ask DownloadService to start,
 * resume, pause or remove a download, each carrying an action and either the new download's
 * details or a task id. It also turns Task and Chunk objects into ContentValues for the database,
 * and turns Cursor rows back into objects. The readers use fixed column indices from
 * DownloadDbContract, so any query passed in must return columns in that contract's order.
 */
package com.garnevan.browser2.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.download.database.DownloadDbContract;

import java.util.ArrayList;

public class DownloadUtils {

    public DownloadUtils() {
    }

    /**
     * Queues a new download in DownloadService. The action string and extra keys must match what
     * the service reads. The size goes under DOWNLOAD_EXTRA_SIZE.
     */
    public static void startDownload(Context context, String saveName, String downloadURL, String mimeType, long size) {
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setAction(AppConstants.ACTION_START_DOWNLOAD_URL);
        downloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_URL, downloadURL);
        downloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_SAVE_NAME, saveName);
        downloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_MIME_TYPE, mimeType);
        downloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_SIZE, size);

        // startService delivers the Intent to the service and creates the service first if it is
        // not running, so each call may be made without checking the service's state.
        context.startService(downloadIntent);
    }

    /**
     * This overload targets a task already stored under taskId instead of describing a new
     * download by URL.
     */
    public static void startDownload(Context context, int taskId) {
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setAction(AppConstants.ACTION_START_DOWNLOAD_TASK_ID);
        downloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, taskId);

        context.startService(downloadIntent);
    }

    public static void pauseDownload(Context context, int taskId) {
        Intent pauseDownloadIntent = new Intent(context, DownloadService.class);
        pauseDownloadIntent.setAction(AppConstants.ACTION_PAUSE_DOWNLOAD_TASK_ID);
        pauseDownloadIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, taskId);

        context.startService(pauseDownloadIntent);
    }

    /**
     * isAlsoSourceFile travels under DOWNLOAD_EXTRA_REMOVE_FILE next to the task id.
     */
    public static void removeDownload(Context context, int taskId, boolean isAlsoSourceFile) {
        Intent removeTaskIntent = new Intent(context, DownloadService.class);
        removeTaskIntent.setAction(AppConstants.ACTION_REMOVE_DOWNLOAD_TASK_ID);
        removeTaskIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, taskId);
        removeTaskIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_REMOVE_FILE, isAlsoSourceFile);

        context.startService(removeTaskIntent);
    }

    public static ContentValues chunkToContentValues(Chunk chunk) {
        ContentValues values = new ContentValues();
        // An id of 0 marks a chunk not yet stored, so the column is left out and the database can
        // assign the id on insert; any other id is written so the values address that row.
        if (chunk.getId() != 0) {
            values.put(DownloadDbContract.ChunkEntry.CHUNK_ID, chunk.getId());
        }
        values.put(DownloadDbContract.ChunkEntry.CHUNK_TASK_ID, chunk.getTaskId());
        values.put(DownloadDbContract.ChunkEntry.CHUNK_BEGIN, chunk.getBegin());
        values.put(DownloadDbContract.ChunkEntry.CHUNK_END, chunk.getEnd());
        // ContentValues stores these booleans as 1 or 0, which cursorToChunk reads back with a
        // test for greater than 0.
        values.put(DownloadDbContract.ChunkEntry.CHUNK_COMPLETED, chunk.isCompleted());
        values.put(DownloadDbContract.ChunkEntry.CHUNK_PAUSED, chunk.isPaused());
        values.put(DownloadDbContract.ChunkEntry.CHUNK_HAS_ERROR, chunk.hasError());
        values.put(DownloadDbContract.ChunkEntry.CHUNK_LAST_ERROR, chunk.getLastError());
        return values;
    }

    public static Chunk cursorToChunk(Cursor cursor) {
        Chunk chunk = new Chunk();
        // Columns are read by index constant, not by name, so a cursor with a different projection
        // order silently fills the wrong fields.
        chunk.setId(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_ID));
        chunk.setTaskId(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_TASK_ID));
        chunk.setBegin(cursor.getLong(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_BEGIN));
        chunk.setEnd(cursor.getLong(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_END));
        chunk.setCompleted(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_COMPLETED)>0);
        chunk.setPaused(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_PAUSED)>0);
        chunk.setHasError(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_HAS_ERROR)>0);
        chunk.setLastError(cursor.getInt(DownloadDbContract.ChunkEntry.COLUMN_CHUNK_LAST_ERROR));
        // tempBegin and tempEnd are not saved by chunkToContentValues, so each load resets them to
        // the stored begin and end.
        chunk.setTempBegin(chunk.getBegin());
        chunk.setTempEnd(chunk.getEnd());
        return chunk;
    }

    public static ArrayList<Task> cursorToTasks(Cursor cursor) {
        ArrayList<Task> tasks = new ArrayList<>();
        // A null cursor yields an empty list. On an empty cursor, moveToFirst leaves isAfterLast
        // true, so the loop is skipped.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
                cursor.moveToNext();
            }
            // The cursor is closed here, so the caller must not read it after this returns.
            cursor.close();
        }
        return tasks;
    }

    public static ContentValues taskToContentValues(Task task) {
        ContentValues values = new ContentValues();
        // As with chunks, an id of 0 means a new row whose id the database assigns.
        if (task.getId() != 0) {
            values.put(DownloadDbContract.TaskEntry.TASK_ID, task.getId());
        }
        values.put(DownloadDbContract.TaskEntry.TASK_NAME, task.getFileName());
        values.put(DownloadDbContract.TaskEntry.TASK_SIZE, task.getSize());
        values.put(DownloadDbContract.TaskEntry.TASK_STATE, task.getState());
        values.put(DownloadDbContract.TaskEntry.TASK_URL, task.getDownloadUrl());
        values.put(DownloadDbContract.TaskEntry.TASK_PERCENT, task.getPercent());
        values.put(DownloadDbContract.TaskEntry.TASK_NUMBER_OF_CHUNKS, task.getNumberOfChunks());
        values.put(DownloadDbContract.TaskEntry.TASK_NOTIFY, task.isNotify());
        values.put(DownloadDbContract.TaskEntry.TASK_RESUME_ABLE, task.isResumeAble());
        values.put(DownloadDbContract.TaskEntry.TASK_SAVE_ADDRESS, task.getSavePath());
        values.put(DownloadDbContract.TaskEntry.TASK_PRIORITY, task.isPriority());
        values.put(DownloadDbContract.TaskEntry.TASK_MIME_TYPE, task.getMimeType());
        // The stored time is the moment of saving, not task.getDownloadTimeInMillis(). For
        // example, a task built at 1000 ms and saved at 5000 ms is stored with 5000, and every
        // later save stamps it again.
        values.put(DownloadDbContract.TaskEntry.TASK_TIME_IN_MILLIS, System.currentTimeMillis());
        return values;
    }

    public static Task cursorToTask(Cursor cursor) {
        Task task = new Task();
        task.setId(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_ID));
        task.setFileName(cursor.getString(DownloadDbContract.TaskEntry.COLUMN_TASK_NAME));
        task.setSize(cursor.getLong(DownloadDbContract.TaskEntry.COLUMN_TASK_SIZE));
        task.setState(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_STATE));
        task.setDownloadUrl(cursor.getString(DownloadDbContract.TaskEntry.COLUMN_TASK_URL));
        task.setPercent(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_PERCENT));
        task.setNumberOfChunks(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_NUMBER_OF_CHUNKS));
        task.setNotify(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_NOTIFY)>0);
        task.setResumeAble(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_RESUME_ABLE)>0);
        task.setSavePath(cursor.getString(DownloadDbContract.TaskEntry.COLUMN_TASK_SAVE_ADDRESS));
        task.setPriority(cursor.getInt(DownloadDbContract.TaskEntry.COLUMN_TASK_PRIORITY)>0);
        task.setMimeType(cursor.getString(DownloadDbContract.TaskEntry.COLUMN_TASK_MIME_TYPE));
        task.setDownloadTimeInMillis(cursor.getLong(DownloadDbContract.TaskEntry.COLUMN_TASK_TIME_IN_MILLIS));
        // setChunkPath appends the chunk folder to the save path, so a loaded task gets the same
        // chunk path the five-argument Task constructor builds.
        task.setChunkPath(task.getSavePath());

        return task;
    }
}
