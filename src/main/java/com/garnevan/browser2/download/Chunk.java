package com.garnevan.browser2.download;

/**
 * One row of the chunks table: the byte range begin..end (inclusive) of a task. tempBegin and
 * tempEnd are the range still to fetch while a thread works on it; they are not stored.
 */
public class Chunk {
    private int id;
    private int taskId;
    private long begin;
    private long end;
    private boolean completed;
    private boolean paused;
    private boolean hasError;
    private int lastError;
    private long tempBegin;
    private long tempEnd;

    public Chunk() {
    }

    public Chunk(int taskId) {
        this.taskId = taskId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean hasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public int getLastError() {
        return lastError;
    }

    public void setLastError(int lastError) {
        this.lastError = lastError;
    }

    public long getTempBegin() {
        return tempBegin;
    }

    public void setTempBegin(long tempBegin) {
        this.tempBegin = tempBegin;
    }

    public void addTempBegin(long length) {
        tempBegin += length;
    }

    public long getTempEnd() {
        return tempEnd;
    }

    public void setTempEnd(long tempEnd) {
        this.tempEnd = tempEnd;
    }
}
