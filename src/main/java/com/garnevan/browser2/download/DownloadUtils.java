package com.garnevan.browser2.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.garnevan.browser2.constant.AppConstants;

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

        context.startService(downloadIntent);
    }

    /**
     * Resumes an existing task by its database id instead of describing a new download.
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
     * isAlsoSourceFile tells the service whether to delete the downloaded file as well as the
     * task.
     */
    public static void removeDownload(Context context, int taskId, boolean isAlsoSourceFile) {
        Intent removeTaskIntent = new Intent(context, DownloadService.class);
        removeTaskIntent.setAction(AppConstants.ACTION_REMOVE_DOWNLOAD_TASK_ID);
        removeTaskIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, taskId);
        removeTaskIntent.putExtra(AppConstants.DOWNLOAD_EXTRA_REMOVE_FILE, isAlsoSourceFile);

        context.startService(removeTaskIntent);
    }

    /**
     * The id is left out when it is 0, so an insert lets the database assign it. Booleans are
     * stored here and read back in cursorToChunk as ints greater than 0.
     */
    public static ContentValues chunkToContentValues(Chunk chunk) {
        ContentValues values = new ContentValues();
        if (chunk.getId() != 0) {
            values.put("id", chunk.getId());
        }
        values.put("task_id", chunk.getTaskId());
        values.put("begin", chunk.getBegin());
        values.put("end", chunk.getEnd());
        values.put("completed", chunk.isCompleted());
        values.put("paused", chunk.isPaused());
        values.put("has_error", chunk.hasError());
        values.put("last_error", chunk.getLastError());
        return values;
    }

    /**
     * Reads columns by position: id, task_id, begin, end, completed, paused, has_error,
     * last_error. The query must keep this order.
     */
    public static Chunk cursorToChunk(Cursor cursor) {
        Chunk chunk = new Chunk();
        chunk.setId(cursor.getInt(0));
        chunk.setTaskId(cursor.getInt(1));
        chunk.setBegin(cursor.getLong(2));
        chunk.setEnd(cursor.getLong(3));
        chunk.setCompleted(cursor.getInt(4)>0);
        chunk.setPaused(cursor.getInt(5)>0);
        chunk.setHasError(cursor.getInt(6)>0);
        chunk.setLastError(cursor.getInt(7));
        // The temporary range starts equal to the stored range.
        chunk.setTempBegin(chunk.getBegin());
        chunk.setTempEnd(chunk.getEnd());
        return chunk;
    }

    /**
     * Consumes and closes the cursor, so callers must not reuse it. A null cursor gives an empty
     * list.
     */
    public static ArrayList<Task> cursorToTasks(Cursor cursor) {
        ArrayList<Task> tasks = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return tasks;
    }

    public static ContentValues taskToContentValues(Task task) {
        ContentValues values = new ContentValues();
        if (task.getId() != 0) {
            values.put("id", task.getId());
        }
        values.put("name", task.getFileName());
        values.put("size", task.getSize());
        values.put("state", task.getState());
        values.put("url", task.getDownloadUrl());
        values.put("percent", task.getPercent());
        values.put("chunks", task.getNumberOfChunks());
        values.put("notify", task.isNotify());
        values.put("resumable", task.isResumeAble());
        values.put("save_address", task.getSavePath());
        values.put("priority", task.isPriority());
        values.put("mime_type", task.getMimeType());
        // Every save stamps the current time rather than the task's downloadTimeInMillis.
        values.put("time_in_millis", System.currentTimeMillis());
        return values;
    }

    /**
     * Reads columns by position. The save path is column 10 and priority is column 9, unlike the
     * write order in taskToContentValues.
     */
    public static Task cursorToTask(Cursor cursor) {
        Task task = new Task();
        task.setId(cursor.getInt(0));
        task.setFileName(cursor.getString(1));
        task.setSize(cursor.getLong(2));
        task.setState(cursor.getInt(3));
        task.setDownloadUrl(cursor.getString(4));
        task.setPercent(cursor.getInt(5));
        task.setNumberOfChunks(cursor.getInt(6));
        task.setNotify(cursor.getInt(7)>0);
        task.setResumeAble(cursor.getInt(8)>0);
        task.setSavePath(cursor.getString(10));
        task.setPriority(cursor.getInt(9)>0);
        task.setMimeType(cursor.getString(11));
        task.setDownloadTimeInMillis(cursor.getLong(12));
        // setChunkPath appends "/.temp", so this rebuilds the same chunk path the constructor
        // makes.
        task.setChunkPath(task.getSavePath());

        return task;
    }
}
