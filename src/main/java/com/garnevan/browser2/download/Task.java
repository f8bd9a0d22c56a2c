/*
 * A mutable record for one download, matching one row of the task table: URL, target name and
 * folder, size, state, percent, chunk count, flags, MIME type and time. The five-argument
 * constructor fills in defaults for a fresh download. The empty constructor plus the setters is
 * how DownloadUtils.cursorToTask rebuilds a task from a row. chunkPath is not stored in the table;
 * it is always derived from the save path plus CHUNK_FOLDER.
 */
package com.garnevan.browser2.download;

import com.garnevan.browser2.constant.DownloadConstants;

import java.io.File;

public class Task {
    private int id;
    private String fileName;
    private long size;
    private int state;
    private String downloadUrl;
    private int percent;
    private int numberOfChunks;
    private boolean notify;
    private boolean resumeAble;
    private String savePath;
    private boolean priority;
    private String mimeType;
    private long downloadTimeInMillis;

    /**
     * Derived from savePath, not saved by taskToContentValues, and rebuilt through setChunkPath on
     * load.
     */
    private String chunkPath;

    public Task() {
    }

    /**
     * A new task has id 0, so the database assigns its id on insert. It starts with INIT and
     * percent 0.
     */
    public Task(String fileName,
                String downloadUrl, String mimeType, String savePath, long size) {
        this.id = 0;
        this.fileName = fileName;
        this.size = size;
        this.state = DownloadConstants.INIT;
        this.downloadUrl = downloadUrl;
        this.percent = 0;
        // only downloads of known size are split into several chunks
        this.numberOfChunks = size > 0 ? DownloadConstants.DEFAULT_CHUNKS : 1;
        this.notify = true;
        // Follows the same size test as the chunk count, so a size of 0 or less, meaning an
        // unknown length, gives one chunk and no resume.
        this.resumeAble = size > 0;
        this.savePath = savePath;
        this.priority = false;
        this.mimeType = mimeType;
        // Creation time only; DownloadUtils.taskToContentValues writes the current time instead,
        // so the stored value moves on each save.
        this.downloadTimeInMillis = System.currentTimeMillis();
        // For example, a savePath of "/sdcard/Download" gives "/sdcard/Download", then the
        // platform separator, then CHUNK_FOLDER.
        this.chunkPath = this.savePath + File.separator + DownloadConstants.CHUNK_FOLDER;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setNumberOfChunks(int numberOfChunks) {
        this.numberOfChunks = numberOfChunks;
    }

    public int getNumberOfChunks() {
        return numberOfChunks;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setResumeAble(boolean resumeAble) {
        this.resumeAble = resumeAble;
    }

    public boolean isResumeAble() {
        return resumeAble;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setDownloadTimeInMillis(long downloadTimeInMillis) {
        this.downloadTimeInMillis = downloadTimeInMillis;
    }

    public long getDownloadTimeInMillis() {
        return downloadTimeInMillis;
    }

    /**
     * The argument is treated as the save folder and CHUNK_FOLDER is appended to it. Passing
     * getChunkPath() back in would nest the chunk folder twice.
     */
    public void setChunkPath(String chunkPath) {
        this.chunkPath = chunkPath + File.separator + DownloadConstants.CHUNK_FOLDER;
    }

    public String getChunkPath() {
        return chunkPath;
    }

    /**
     * No range check is made here, so the caller is responsible for keeping percent within 0 to
     * 100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
