/*
 * Holds one download's display and progress state, built from a Task and its Chunk list, with the
 * percent worked out from chunk files on disk. The constructor copies task fields and calls
 * calculatePercent, which fills in downloadedLength as a side effect. Setters and
 * addDownloadLength then update progress in place. copyFrom overwrites this item from another,
 * leaving selected and timeInMillis unchanged.
 */
package com.garnevan.browser2.download;

import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.constant.DownloadConstants;

import java.util.List;

public class DownloadItem {
    private int taskId;
    private String fileName;
    private int state;
    private String mimeType;
    private boolean resumeAble;
    private String url;
    private long size;
    private int numberOfChunks;
    private long downloadedLength;
    private double percent;
    private boolean selected;
    private String saveAddress;
    private boolean priority;
    private long timeInMillis;

    /**
     * Placeholder holding only the id; size stays 0, which DownloadItems.getTotalPercent treats as
     * "size not yet known" and fills in on the first progress report.
     */
    DownloadItem(int taskId) {
        this.taskId = taskId;
    }

    public DownloadItem(Task task, List<Chunk> taskChunks) {
        taskId = task.getId();
        fileName = task.getFileName();
        state = task.getState();
        resumeAble = task.isResumeAble();
        url = task.getDownloadUrl();
        size = task.getSize();
        mimeType = task.getMimeType() != null? task.getMimeType():AppConstants.MIME_TYPE_VIDEO;
        numberOfChunks = task.getNumberOfChunks();
        priority = task.isPriority();
        // Joins path and name with a single "/", so a path that already ends in "/" gives a
        // doubled separator.
        saveAddress = task.getSavePath() + "/" + task.getFileName();
        // Must run while downloadedLength is still 0, since calculatePercent adds chunk sizes onto
        // it rather than assigning it.
        percent = calculatePercent(task, taskChunks);
        timeInMillis = task.getDownloadTimeInMillis();
        selected = false;
    }


    public int getTaskId() {
        return taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercent() {
        return percent;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    /**
     * Adds a delta to the running byte count and returns the new total, unlike
     * setDownloadedLength, which takes an absolute value.
     */
    public long addDownloadLength(long toAddLength) {
        downloadedLength += toAddLength;
        return downloadedLength;
    }

    public boolean isResumeAble() {
        return resumeAble;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getSaveAddress() {
        return saveAddress;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    /**
     * Returns a value from 0 to 100 and sets downloadedLength as a side effect; e.g. chunk files
     * totalling 250 bytes of a 1000-byte task give 25.0.
     */
    private double calculatePercent(Task task, List<Chunk> taskChunks) {
        double percent;
        // DOWNLOAD_FINISHED: the whole file is already downloaded
        if (task.getState() != DownloadConstants.DOWNLOAD_FINISHED) {
            for (Chunk chunk : taskChunks) {
                // Each chunk's part is the size of the file named by its id under the task's chunk
                // path.
                downloadedLength += FileUtils.size(task.getChunkPath(), String.valueOf(chunk.getId()));
            }

            // An unknown size of 0 would divide by zero, so the percent falls back to 0 while the
            // bytes found are still kept.
            if (task.getSize() > 0) {
                percent = ((float) downloadedLength / task.getSize()) * 100;
            } else {
                percent = 0;
            }
        } else {
            // A finished task counts as fully downloaded without reading any chunk files.
            downloadedLength = task.getSize();
            percent = 100;
        }
        return percent;
    }

    /**
     * A null argument is ignored, and a missing MIME type falls back to the video type as in the
     * constructor.
     */
    void copyFrom(DownloadItem item) {
        if (item != null) {
            this.taskId = item.taskId;
            this.fileName = item.fileName;
            this.state = item.state;
            this.url = item.url;
            this.size = item.size;
            this.resumeAble = item.resumeAble;
            this.mimeType = item.mimeType != null? item.mimeType : AppConstants.MIME_TYPE_VIDEO;
            this.numberOfChunks = item.numberOfChunks;
            this.percent = item.percent;
            this.downloadedLength = item.downloadedLength;
            this.saveAddress = item.saveAddress;
            this.priority = item.priority;
        }
    }
}
