package com.garnevan.browser2.download.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one service and one activity listener and hands every call on to those registered.
 */
public class DownloadManagerListenerModerator implements DownloadManagerListener {
    private DownloadManagerListener serviceListener;
    private DownloadManagerListener activityListener;

    public void registerServiceListener(DownloadManagerListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void registerActivityListener(DownloadManagerListener activityListener) {
        this.activityListener = activityListener;
    }

    public void unregisterServiceListener(DownloadManagerListener serviceListener) {
        if (this.serviceListener == serviceListener) {
            this.serviceListener = null;
        }
    }

    public void unregisterActivityListener(DownloadManagerListener activityListener) {
        if (this.activityListener == activityListener) {
            this.activityListener = null;
        }
    }

    private List<DownloadManagerListener> listeners() {
        List<DownloadManagerListener> listeners = new ArrayList<>(2);
        if (serviceListener != null) {
            listeners.add(serviceListener);
        }
        if (activityListener != null) {
            listeners.add(activityListener);
        }
        return listeners;
    }

    @Override
    public void OnNewDownloadAdded(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnNewDownloadAdded(downloadId);
        }
    }

    @Override
    public void OnDownloadStarted(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadStarted(downloadId);
        }
    }

    @Override
    public void OnDownloadPaused(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadPaused(downloadId);
        }
    }

    @Override
    public void onDownloadProcess(int downloadId, double percent, long downloadedLength, long fileSize) {
        for (DownloadManagerListener listener : listeners()) {
            listener.onDownloadProcess(downloadId, percent, downloadedLength, fileSize);
        }
    }

    @Override
    public void OnDownloadFinished(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadFinished(downloadId);
        }
    }

    @Override
    public void OnDownloadRebuildStart(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadRebuildStart(downloadId);
        }
    }

    @Override
    public void OnDownloadRebuildFinished(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadRebuildFinished(downloadId);
        }
    }

    @Override
    public void OnDownloadCompleted(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnDownloadCompleted(downloadId);
        }
    }

    @Override
    public void connectionLost(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.connectionLost(downloadId);
        }
    }

    @Override
    public void OnError(int downloadId, int errorCode) {
        for (DownloadManagerListener listener : listeners()) {
            listener.OnError(downloadId, errorCode);
        }
    }

    @Override
    public void onDownloadTaskDeleted(int downloadId) {
        for (DownloadManagerListener listener : listeners()) {
            listener.onDownloadTaskDeleted(downloadId);
        }
    }

    @Override
    public void noNetworkConnection() {
        for (DownloadManagerListener listener : listeners()) {
            listener.noNetworkConnection();
        }
    }
}
