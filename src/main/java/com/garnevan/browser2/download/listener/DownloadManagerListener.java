package com.garnevan.browser2.download.listener;

/**
 * What DownloadManagerPro tells its listeners about each task, by task id. Calls may come from
 * the download threads.
 */
public interface DownloadManagerListener {
    void OnNewDownloadAdded(int downloadId);

    void OnDownloadStarted(int downloadId);

    void OnDownloadPaused(int downloadId);

    void onDownloadProcess(int downloadId, double percent, long downloadedLength, long fileSize);

    void OnDownloadFinished(int downloadId);

    void OnDownloadRebuildStart(int downloadId);

    void OnDownloadRebuildFinished(int downloadId);

    void OnDownloadCompleted(int downloadId);

    void connectionLost(int downloadId);

    void OnError(int downloadId, int errorCode);

    void onDownloadTaskDeleted(int downloadId);

    void noNetworkConnection();
}
