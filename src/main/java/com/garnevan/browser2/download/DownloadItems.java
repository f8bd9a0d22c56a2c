/*
 * Keeps a list of DownloadItems along with running totals of their sizes and downloaded bytes,
 * used to report one combined percent. Items are added by id only, their sizes are set on their
 * first progress report, and removing an item takes its share out of both totals.
 */
package com.garnevan.browser2.download;

import android.util.Log;

import java.util.ArrayList;

public class DownloadItems extends ArrayList<DownloadItem> {
    private long totalSize;
    private long downloadedTotal;
    private double totalPercent;

    public void addDownloadItem(int taskId) {
        DownloadItem item = new DownloadItem(taskId);
        super.add(item);
    }

    public void removeDownloadItem(int taskId){
        DownloadItem item = findItem(taskId);
        if (item != null) {
            totalSize -= item.getSize();
            downloadedTotal -= item.getDownloadedLength();
            super.remove(item);
        }
    }

    /**
     * Stores a new absolute downloaded length for one task and returns the combined percent. E.g.
     * sizes 1000 and 3000 with 500 and 1500 downloaded give 2000*100/4000 = 50. The long division
     * drops any fraction. For an unknown id, the previous total is returned unchanged.
     */
    public int getTotalPercent(int taskId, long downloadedLength, long size) {
        DownloadItem item = findItem(taskId);
        if (item != null) {
            if (item.getSize() == 0) {
                item.setSize(size);
                totalSize += size;
            }
            // Removes the item's old length before adding the new one, so callers pass a
            // cumulative count rather than a delta.
            downloadedTotal -= item.getDownloadedLength();
            downloadedTotal += downloadedLength;
            item.setDownloadedLength(downloadedLength);
            if (totalSize > 0) {
                totalPercent = downloadedTotal * 100 / totalSize;
            }
        }
        Log.v("DownloadService", "getTotalPercent " + totalPercent);
        return (int) totalPercent;
    }

    private DownloadItem findItem(int taskId) {
        for(DownloadItem item: this) {
            if(item.getTaskId() == taskId) {
                return item;
            }
        }
        return null;
    }

}
