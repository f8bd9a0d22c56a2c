package com.garnevan.browser2.download.core;

import android.content.Context;
import android.util.Log;

import com.garnevan.browser2.Application;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.Chunk;
import com.garnevan.browser2.download.DownloadItem;
import com.garnevan.browser2.download.DownloadUtils;
import com.garnevan.browser2.download.FileUtils;
import com.garnevan.browser2.download.Task;
import com.garnevan.browser2.download.core.chunkWorker.Moderator;
import com.garnevan.browser2.download.core.mainWorker.AsyncStartDownload;
import com.garnevan.browser2.download.database.DownloadDbTracker;
import com.garnevan.browser2.download.listener.DownloadManagerListener;
import com.garnevan.browser2.download.listener.DownloadManagerListenerModerator;
import com.garnevan.browser2.utils.AnalyticsUtils;
import com.garnevan.browser2.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton created eagerly. The database tracker and Moderator are created only in
 * init(), so entry points that use them call init() first.
 */
public class DownloadManagerPro {
    private static DownloadManagerPro instance = new DownloadManagerPro();

    private boolean initialized = false;
    private Context context;
    private DownloadDbTracker dbTracker;
    private Moderator moderator;

    private DownloadManagerListenerModerator listenerModerator;

    private DownloadManagerPro() {
        listenerModerator = new DownloadManagerListenerModerator();
    }

    public static DownloadManagerPro getInstance() {
        return instance;
    }

    /**
     * Runs its body once; later calls return at once. Unfinished tasks are switched to paused
     * before the Moderator exists, so no task stays DOWNLOADING from an earlier process with no thread
     * serving it.
     */
    public void init() {
        if (!initialized) {
            context = Application.getInstance().getApplicationContext();
            dbTracker = new DownloadDbTracker(context);
            resetUncompletedTasks();
            moderator = new Moderator(dbTracker);
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Add a download item to database, then start downloading
     *
     * @param saveName    : name of file, excluding path (e.g. "mp3.mp3")
     * @param downloadURL : url of file to download
     * @param mimeType    : mimeType or extension of file
     * @param savePath    : path to folder where file is saved (e.g.
     *                    "savePath/saveName")
     */
    public void startDownload(String saveName, String downloadURL,
                              String mimeType, String savePath, long contentLength) {
        // Needed before dbTracker is used below.
        init();

        // check folder
        File targetFolder = new File(savePath);
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        // check .temp folder
        File temp = new File(targetFolder.getPath(), DownloadConstants.CHUNK_FOLDER);
        // The hidden .temp folder sits inside the target folder, so mkdir is enough once the
        // target folder exists.
        if (!temp.exists()) {
            temp.mkdir();
        }


        // A taken name gets a counter before the extension, e.g. "song.mp3" becomes "song_0.mp3",
        // then "song_1.mp3".
        String uniqueSaveName = makeUniqueSaveName(saveName);

        Task task = new Task(uniqueSaveName, downloadURL, mimeType, savePath, contentLength);

        long newID = dbTracker.insertTask(task);

        // The database row id is narrowed to int and serves as the task id for listeners and later
        // lookups.
        int taskId = (int) newID;
        task.setId(taskId);
        // Listeners hear of the new task before the network check in startDownload(int), so the
        // item appears even without a connection.
        listenerModerator.OnNewDownloadAdded(taskId);
        // An IOException here is only logged; the analytics events below are still sent.
        try {
            startDownload(taskId);
        } catch (IOException e) {
            Log.v("DownloadManagerPro", Log.getStackTraceString(e));
        }
        AnalyticsUtils.sendBackground(context, AnalyticsUtils.CATEGORY_DOWNLOAD_URL, downloadURL);
        AnalyticsUtils.sendBackground(context, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                AnalyticsUtils.ACTION_START_DOWNLOAD);
    }

    /**
     * Start download that already in database
     *
     * @param downloadItemId : ID of the download item
     * @throws IOException
     */
    public void startDownload(int downloadItemId) throws IOException {
        init();

        // With no connection, listeners are told and the stored task is left unchanged.
        if (!Utils.isNetworkConnected(context)) {
            listenerModerator.noNetworkConnection();
            return;
        }

        Task task = dbTracker.getTaskInfoFromId(downloadItemId);
        new AsyncStartDownload(moderator, listenerModerator, task).start();
    }

    /**
     * Resumes every PAUSED task. Each one goes through startDownload(int), so a missing
     * connection is reported once per task.
     */
    public void startDownloadAll() {
        init();
        List<DownloadItem> downloadItems = getItemsInState(DownloadConstants.PAUSED);

        if (downloadItems == null || downloadItems.isEmpty()) {
            return;
        }

        for (DownloadItem item : downloadItems) {
            try {
                startDownload(item.getTaskId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pause a downloading item
     *
     * @param taskID id of task to pause
     */
    public void pauseDownloadItems(int taskID) {
        init();
        moderator.pause(taskID);
    }

    /**
     * Pause all downloading items
     */
    public void pauseDownloadAll() {
        // Only DOWNLOADING tasks are paused; tasks already paused or finished are left alone.
        init();
        List<DownloadItem> items = getItemsInState(DownloadConstants.DOWNLOADING);

        if (items != null && !items.isEmpty()) {
            for (DownloadItem item : items) {
                pauseDownloadItems(item.getTaskId());
            }
        }
    }

    /**
     * Delete download task and chunk from database
     *
     * @param deleteFile flag if true then delete downloaded file
     * @param taskID     : the download task id
     * @return true if delete task successfully
     */
    public boolean deleteDownloadItem(int taskID, boolean deleteFile) {
        init();
        boolean check = false;
        Task task = dbTracker.getTaskInfoFromId(taskID);
        // A task without a download URL is left in place and false is returned.
        if (task.getDownloadUrl() != null) {
            List<Chunk> chunks = dbTracker.getChunksFromTaskId(task.getId());
            // Chunk files and chunk rows are removed before the task row.
            for (Chunk chunk : chunks) {
                FileUtils.delete(task.getChunkPath(), String.valueOf(chunk.getId()));
                dbTracker.deleteChunks(chunk.getId());
            }

            // The saved file is deleted only when asked for and only when it has non-zero size.
            if (deleteFile && FileUtils.size(task.getSavePath(), task.getFileName()) > 0) {
                FileUtils.delete(task.getSavePath(), task.getFileName());
            }

            check = dbTracker.deleteTask(task.getId());
            // Listeners are notified only if the task row was really deleted.
            if (check) {
                listenerModerator.onDownloadTaskDeleted(taskID);
            }
        }

        return check;
    }

    /**
     * retrieve DownloadItem info from taskId
     *
     * @param taskId : the ID of the download task
     * @return DownloadItem
     */
    public DownloadItem getDownloadItemFromTaskId(int taskId) {
        // Returns null when no task has this id.
        DownloadItem item = null;

        init();
        Task task = dbTracker.getTaskInfoFromId(taskId);
        if (task != null) {
            List<Chunk> chunks = dbTracker.getChunksFromTaskId(task.getId());
            item = new DownloadItem(task, chunks);
        }
        return item;
    }

    /**
     * Return a list of DownloadItem that in particular state
     *
     * @param state the state of the tasks to filter
     * @return ArrayList of DownloadItem
     */
    private ArrayList<DownloadItem> getItemsInState(int state) {
        ArrayList<Task> tasks = DownloadUtils.cursorToTasks(dbTracker
                .getTasksInState(state));

        ArrayList<DownloadItem> items = new ArrayList<>();
        for (Task task : tasks) {
            List<Chunk> chunks = dbTracker.getChunksFromTaskId(task.getId());
            items.add(new DownloadItem(task, chunks));
        }

        return items;
    }

    /**
     * Uniqueness is checked only against task names in the database, not against files on disk.
     */
    private String makeUniqueSaveName(String saveName) {
        // the name of the file we're saving, after we check for uniqueness.
        int count = 0;
        String filename = saveName;
        String filenameWithoutExt;
        String filenameExt = "";
        int dotPosition = saveName.lastIndexOf(".");
        // A dot at index 0 or 1 does not count as an extension start, e.g. ".mp3" becomes
        // ".mp3_0".
        if (dotPosition > 1) {
            filenameExt = saveName.substring(dotPosition);
            filenameWithoutExt = saveName.substring(0, dotPosition);
        } else {
            filenameWithoutExt = saveName;
        }
        while (isTaskExisting(filename)) {
            filename = filenameWithoutExt + "_" + count + filenameExt;
            count++;
        }
        return filename;
    }

    /**
     * Check if the same fileName exist in list of download items
     *
     * @param fileName : name of file to find (without path)
     * @return true if same fileName existed
     */
    private boolean isTaskExisting(String fileName) {
        return dbTracker.containsTask(fileName);
    }

    /**
     * Marks every uncompleted task that is not paused as paused, e.g. when the
     * application was killed during download, so it can be resumed later.
     */
    private void resetUncompletedTasks() {

        // Which tasks count as uncompleted is decided by the tracker's query; paused ones are
        // skipped to avoid needless writes.
        ArrayList<Task> uncompletedTasks = DownloadUtils.cursorToTasks(dbTracker.getUnCompletedTasks());
        for (Task uncompletedTask : uncompletedTasks) {
            if (uncompletedTask.getState() != DownloadConstants.PAUSED) {
                uncompletedTask.setState(DownloadConstants.PAUSED);
                dbTracker.updateTask(uncompletedTask);
            }
        }
    }

    public int getDownloadingCount() {
        init();
        return getItemsInState(DownloadConstants.DOWNLOADING).size();
    }

    public int getPausedCount() {
        init();
        return getItemsInState(DownloadConstants.PAUSED).size();
    }

    public int getCompletedCount() {
        init();
        return getItemsInState(DownloadConstants.END).size();
    }

    public void registerServiceListener(DownloadManagerListener serviceListener) {
        listenerModerator.registerServiceListener(serviceListener);
    }

    public void registerActivityListener(DownloadManagerListener activityListener) {
        listenerModerator.registerActivityListener(activityListener);
    }

    public void unregisterServiceListener(DownloadManagerListener serviceListener) {
        listenerModerator.unregisterServiceListener(serviceListener);
    }

    public void unregisterActivityListener(DownloadManagerListener activityListener) {
        listenerModerator.unregisterActivityListener(activityListener);
    }
}
