package com.garnevan.browser2.download.core.mainWorker;

import android.content.Context;

import com.garnevan.browser2.Application;
import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.FileUtils;
import com.garnevan.browser2.download.Task;
import com.garnevan.browser2.download.core.DownloadManagerPro;
import com.garnevan.browser2.download.core.chunkWorker.Moderator;
import com.garnevan.browser2.download.core.chunkWorker.ReBuilder;
import com.garnevan.browser2.download.database.DownloadDbTracker;
import com.garnevan.browser2.download.listener.DownloadManagerListenerModerator;
import com.garnevan.browser2.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Worker thread that moves one task forward from its stored state. INIT probes the server and
 * creates the chunk rows and files, then falls through to start the download. READY and PAUSED
 * start the download directly, and DOWNLOAD_FINISHED rebuilds from the stored chunks.
 */
public class AsyncStartDownload extends Thread {
    private final Moderator moderator;
    private final DownloadManagerListenerModerator listener;
    private final Task task;
    private Context context = Application.getInstance().getApplicationContext();
    private final DownloadDbTracker dbTracker = new DownloadDbTracker(context);

    public AsyncStartDownload(Moderator moderator, DownloadManagerListenerModerator listener, Task task) {
        this.moderator = moderator;
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        switch (task.getState()) {
            case DownloadConstants.INIT:
                try {
                    // get info from url
                    HttpURLConnection connection = (HttpURLConnection) new URL(task.getDownloadUrl()).openConnection();
                    if (connection == null) {
                        Utils.showToastFromBackground(context, R.string.toast_can_not_open_connection);
                        break;
                    } else {
                        // The server is only probed when the size is still unknown (0). A task
                        // that already has a size skips the request.
                        if (task.getSize() == 0) {
                            long sizeOfFile = connection.getContentLength();
                            int responseCode = connection.getResponseCode();
                            InputStream is = connection.getInputStream();
                            // Reading a few bytes tells an empty body apart from a live one:
                            // bytesRead is -1 when the stream ends at once.
                            byte[] buf = new byte[18];
                            int bytesRead = is.read(buf);
                            connection.disconnect();
                            // A known length means the file is split into 4 ranged chunks and
                            // marked resumable.
                            if (sizeOfFile > 0) {
                                task.setSize(sizeOfFile);
                                task.setResumeAble(true);
                                task.setNumberOfChunks(DownloadConstants.DEFAULT_CHUNKS);
                            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL || bytesRead < 0) {
                                // remove item if cannot get file size
                                Utils.showToastFromBackground(context, R.string.toast_can_not_download_file_error);
                                DownloadManagerPro.getInstance().deleteDownloadItem(task.getId(), true);
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    Utils.showToastFromBackground(context, R.string.toast_can_not_get_file_info_error);
                    DownloadManagerPro.getInstance().deleteDownloadItem(task.getId(), true);
                    break;
                }
                // insert to local storage db
                int firstChunkId = dbTracker.insertChunks(task);
                for (int i = firstChunkId; i < firstChunkId + task.getNumberOfChunks(); i++) {
                    //create chunks file
                    FileUtils.create(task.getChunkPath(), String.valueOf(i));
                }

                // READY is stored before starting, so a later run goes straight to that case and
                // skips the probe and chunk creation.
                task.setState(DownloadConstants.READY);
                dbTracker.updateTask(task);
                // fall through to start the download
            case DownloadConstants.READY:
            case DownloadConstants.PAUSED:
                moderator.start(task, listener);
                break;
            case DownloadConstants.DOWNLOAD_FINISHED:
                ReBuilder reBuilder = new ReBuilder(task, dbTracker.getChunksFromTaskId(task.getId()), moderator);
                reBuilder.run();
                break;
        }
        //close database
        dbTracker.close();
    }
}
