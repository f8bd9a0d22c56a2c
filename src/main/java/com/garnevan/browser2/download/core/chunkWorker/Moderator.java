package com.garnevan.browser2.download.core.chunkWorker;

import com.garnevan.browser2.Application;
import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.Chunk;
import com.garnevan.browser2.download.DownloadItem;
import com.garnevan.browser2.download.FileUtils;
import com.garnevan.browser2.download.Task;
import com.garnevan.browser2.download.database.DownloadDbTracker;
import com.garnevan.browser2.download.listener.DownloadManagerListenerModerator;
import com.garnevan.browser2.utils.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Tracks one running thread per chunk id and one DownloadItem per task id. The listener is
 * whichever one the latest start() passed in.
 */
public class Moderator {
    private HashMap<Integer, Thread> chunkThreads;
    private HashMap<Integer, DownloadItem> downloadItems;
    private DownloadDbTracker dbTracker;
    DownloadManagerListenerModerator listener;

    /**
     * These throttling counters are shared by all tasks, not kept per task.
     */
    private int bytesSinceNotify = 0;
    private long lastNotifyTime = 0;

    public Moderator(DownloadDbTracker dbTracker) {
        this.dbTracker = dbTracker;
        this.chunkThreads = new HashMap<>();
        this.downloadItems = new HashMap<>();
    }

    /**
     * The task is saved as DOWNLOADING before any chunk thread starts. Synchronized with
     * onChunkUpdated, so no finished thread judges the task before every chunk row is set.
     */
    public synchronized void start(Task task, DownloadManagerListenerModerator listenerModerator) {
        this.listener = listenerModerator;
        int taskId = task.getId();

        List<Chunk> chunks = dbTracker.getChunksFromTaskId(taskId);
        DownloadItem item = new DownloadItem(task, chunks);
        downloadItems.put(taskId, item);

        task.setState(DownloadConstants.DOWNLOADING);
        saveTask(task);

        boolean startRebuilder = true;

        for (Chunk chunk : chunks) {
            int chunkId = chunk.getId();
            long fileSize = FileUtils.size(task.getChunkPath(),
                    String.valueOf(chunkId));
            // Chunk end is inclusive, e.g. begin 0 and end 999 give 1000 bytes.
            long chunkSize = chunk.getEnd() - chunk.getBegin() + 1;

            //if this is download as single-thread or file existing but too small
            //then re-download
            if (task.getNumberOfChunks() == 1 || fileSize < chunkSize) {
                // Resumes after the bytes already on disk, e.g. 400 bytes saved for range 0..999
                // resumes at 400. A single-chunk task always gets a thread.
                chunk.setTempBegin(chunk.getBegin() + fileSize);
                Thread t = new ChunkDownloadThread(task, chunk, this);
                chunkThreads.put(chunkId, t);
                t.start();
                startRebuilder = false;
            } else {
                // Its whole range is on disk, even when a pause stopped its thread before the
                // thread could record that, so it must not keep the task paused.
                chunk.setCompleted(true);
                chunk.setPaused(false);
                dbTracker.updateChunk(chunk);
            }
        }

        // A chunk that gets a thread clears startRebuilder, so a rebuild starts here when every
        // chunk is already on disk.
        if (startRebuilder) {
            //no chunks left to download: finish and rebuild right away
            task.setState(DownloadConstants.DOWNLOAD_FINISHED);
            saveTask(task);
            listener.OnDownloadFinished(task.getId());
            new ReBuilder(task, chunks, this).start();
        } else {
            listener.OnDownloadStarted(task.getId());
            Utils.showToastFromBackground(Application.getInstance().getApplicationContext(),
                    R.string.toast_download_started);
        }
    }

    /**
     * Direct callback from thread, meant to update DownloadItem info,
     * and bytesSinceNotify
     *
     * @param taskId              : id of related task
     * @param bytesDownloadedSize latest bytes write from download thread
     */
    synchronized void onChunkProgress(int taskId, long bytesDownloadedSize) {
        DownloadItem item = downloadItems.get(taskId);

        long downloaded = item.addDownloadLength(bytesDownloadedSize);
        // Progress is reported only after more than 20480 bytes and more than 300 ms since the
        // last report. The byte counter resets even when the time check suppresses a report, but
        // the running total stays correct.
        bytesSinceNotify += bytesDownloadedSize;

        //notify after each 20kb downloaded
        if (bytesSinceNotify > 20480) {
            bytesSinceNotify = 0;
            double percent = -1;
            if (item.isResumeAble()) {
                percent = ((float) downloaded / (float) item.getSize()) * 100;
            }
            long currentTime = System.currentTimeMillis();

            if (currentTime - lastNotifyTime > 300) {
                listener.onDownloadProcess(taskId, percent, downloaded, item.getSize());
                lastNotifyTime = currentTime;
            }
        }
    }

    /**
     * Pause all download threads of a task
     *
     * @param taskID the task ID of the download item
     */
    public void pause(int taskID) {
        Task task = dbTracker.getTaskInfoFromId(taskID);
        // An unknown or already paused task has no threads to stop.
        if (task == null || task.getState() == DownloadConstants.PAUSED) {
            return;
        }

        for (Chunk chunk : dbTracker.getChunksFromTaskId(task.getId())) {
            Thread thread = chunkThreads.get(chunk.getId());
            if (thread != null) {
                // Both the interrupt and the pause flag are set. The flag is what the thread
                // records as paused on its chunk.
                thread.interrupt();
                ((ChunkDownloadThread) thread).requestPause();
            }
        }
    }

    /**
     * Called after each ChunkDownloadThread's end, this function is
     * synchronized for sake of stability
     *
     * @param chunk updated chunk after thread done
     */
    synchronized void onChunkUpdated(Chunk chunk) {
        // Runs once per finished thread. While any sibling chunk still has a registered thread it
        // returns early, so only the last thread of a task decides the task state.
        dbTracker.updateChunk(chunk);
        chunkThreads.remove(chunk.getId());

        List<Chunk> chunks = dbTracker.getChunksFromTaskId(chunk.getTaskId());
        Task task = dbTracker.getTaskInfoFromId(chunk.getTaskId());

        boolean isCompleted = true;
        boolean isPaused = false;
        boolean hasErrors = false;
        boolean isFatal = false;

        for (Chunk c : chunks) {
            Thread thread = chunkThreads.get(c.getId());
            if (thread != null) {
                return;
            }

            isCompleted = isCompleted && c.isCompleted();
            isPaused = isPaused || c.isPaused();
            hasErrors = hasErrors || c.hasError();
            isFatal = isFatal || c.getLastError() == DownloadConstants.ERROR_LINK_BROKEN
                    || c.getLastError() == DownloadConstants.ERROR_UNHANDLED_HTTP_RESPONSE_CODE;
        }

        // Pause takes priority over errors, and errors over completion. ERROR_LINK_BROKEN and
        // ERROR_UNHANDLED_HTTP_RESPONSE_CODE are fatal and move the task to ERROR_INVALID_URL;
        // other errors move it to PAUSED. The listener receives ERROR_LINK_BROKEN for fatal errors
        // and ERROR_IO_GENERAL otherwise.
        if (isPaused) {
            if (task != null && task.getState() != DownloadConstants.PAUSED) {
                task.setState(DownloadConstants.PAUSED);
                saveTask(task);
                listener.OnDownloadPaused(task.getId());
            }
        } else if (hasErrors) {
            if (isFatal) {
                if (task != null && task.getState() != DownloadConstants.ERROR_INVALID_URL) {
                    task.setState(DownloadConstants.ERROR_INVALID_URL);
                    saveTask(task);
                }
            } else {
                if (task != null && task.getState() != DownloadConstants.PAUSED) {
                    task.setState(DownloadConstants.PAUSED);
                    saveTask(task);
                }
            }
            listener.OnError(task.getId(), isFatal ? DownloadConstants.ERROR_LINK_BROKEN
                    : DownloadConstants.ERROR_IO_GENERAL);
        } else if (isCompleted) {
            task.setState(DownloadConstants.DOWNLOAD_FINISHED);
            saveTask(task);
            listener.OnDownloadFinished(task.getId());
            new ReBuilder(task, chunks, this).start();
        }
    }

    /**
     * When rebuild is done
     *
     * @param task   : Task need to rebuild
     * @param chunks : list of chunks
     */
    void onRebuildDone(Task task, List<Chunk> chunks) {

        // Chunk rows and files are removed only after the merged file has been written. The task
        // then ends in END with notify off.
        for (Chunk chunk : chunks) {
            dbTracker.deleteChunks(chunk.getId());
            FileUtils.delete(task.getChunkPath(),
                    String.valueOf(chunk.getId()));
        }
        listener.OnDownloadRebuildFinished(task.getId());

        task.setState(DownloadConstants.END);
        task.setNotify(false);
        saveTask(task);

        listener.OnDownloadCompleted(task.getId());
    }

    /**
     * Save new state in database
     *
     * @param task task to save
     */
    void saveTask(Task task) {
        dbTracker.updateTask(task);
    }
}
