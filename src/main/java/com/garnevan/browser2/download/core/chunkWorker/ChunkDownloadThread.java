package com.garnevan.browser2.download.core.chunkWorker;

import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.Chunk;
import com.garnevan.browser2.download.FileUtils;
import com.garnevan.browser2.download.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one chunk's byte range into its own file, making up to 5 attempts, then reports the
 * result through Moderator.onChunkUpdated.
 */
class ChunkDownloadThread extends Thread {

    private final Task task;
    private final Chunk chunk;
    private final Moderator moderator;

    private volatile boolean paused = false;
    private boolean hasError = false;
    private boolean completed = false;
    /**
     * Error codes: -1 means none, ERROR_IO_GENERAL is an I/O failure that is retried,
     * ERROR_LINK_BROKEN is HTTP 403, and ERROR_UNHANDLED_HTTP_RESPONSE_CODE is any other
     * unaccepted response code or a malformed address.
     */
    private int lastError = -1;

    ChunkDownloadThread(Task task, Chunk chunk, Moderator moderator) {
        this.task = task;
        this.chunk = chunk;
        this.moderator = moderator;
    }

    void requestPause() {
        paused = true;
    }

    @Override
    public void run() {
        for (int attempt = 0; attempt < 5; attempt++) {
            // Pause or interrupt is checked before every attempt.
            if (isInterrupted() || paused) {
                break;
            }
            try {
                URL url = new URL(task.getDownloadUrl());
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);
                // A tempEnd of 0 means no Range header, so the whole resource is requested.
                if (chunk.getTempEnd() != 0) {
                    // The range end is inclusive, e.g. "bytes=400-999" asks for 600 bytes.
                    String requestRange = "bytes=" + chunk.getTempBegin()
                            + "-" + chunk.getTempEnd();
                    conn.setRequestProperty("Range", requestRange);
                }
                conn.connect();

                // accept 200, 206, 403 and 416 responses

                int responseCode = conn.getResponseCode();
                // A 403 response passes this check and is handled as its own error just below.
                if (responseCode != HttpURLConnection.HTTP_PARTIAL &
                        responseCode != HttpURLConnection.HTTP_OK &
                        responseCode != HttpURLConnection.HTTP_FORBIDDEN &
                        responseCode != 416) { // could not access
                    hasError = true;
                    lastError = DownloadConstants.ERROR_UNHANDLED_HTTP_RESPONSE_CODE;
                    break;
                }

                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    hasError = true;
                    lastError = DownloadConstants.ERROR_LINK_BROKEN;
                    break;
                }

                // For a 416 response the body is read from the error stream.
                InputStream input = responseCode == 416?conn.getErrorStream():conn.getInputStream();

                File downloadFile = new File(FileUtils.address(
                        task.getChunkPath(), String.valueOf(chunk.getId())));

                // Append mode means each retry continues after the bytes already saved. tempBegin
                // advances with each write, so the next Range header follows on. A single chunk
                // asks for the whole resource each time, so its file starts over.
                FileOutputStream output = new FileOutputStream(downloadFile,
                        task.getNumberOfChunks() != 1);
                byte[] buf = new byte[18];
                int readSize;

                // this is the case where the single chunk is finished once the
                // connection is made
                if (task.getNumberOfChunks() == 1) {
                    // The total size may be unknown here, so the task size is taken from the file
                    // length once the stream ends.
                    while (!isInterrupted() && !paused && (readSize = input.read(buf)) > 0) {
                        output.write(buf, 0, readSize);
                        moderator.onChunkProgress(chunk.getTaskId(), readSize);
                        chunk.addTempBegin(readSize);
                    }
                    task.setSize(downloadFile.length());
                    moderator.saveTask(task);
                } else {
                    // Also stops once tempBegin passes tempEnd, meaning the whole range has been
                    // written.
                    while (!isInterrupted() && !paused && chunk.getTempBegin() <= chunk.getTempEnd()
                            && (readSize = input.read(buf)) > 0) {

                        output.write(buf, 0, readSize);

                        moderator.onChunkProgress(chunk.getTaskId(), readSize);
                        chunk.addTempBegin(readSize);
                    }
                }
                output.flush();
                output.close();
                conn.disconnect();
                hasError = false;

                // An attempt that ends without a pause or an interrupt marks the chunk completed.
                // After either the loop goes round again and the check at the top ends it.
                if (!isInterrupted() && !paused) {
                    completed = true;
                    break;
                }

            } catch (MalformedURLException e) {
                // No attempt can reach a malformed address, so the chunk ends with an error.
                hasError = true;
                lastError = DownloadConstants.ERROR_UNHANDLED_HTTP_RESPONSE_CODE;
                break;
            } catch (IOException e) {
                // An I/O failure waits 3 s before the next attempt, unless a pause or interrupt is
                // pending.
                hasError = true;
                lastError = DownloadConstants.ERROR_IO_GENERAL;
                if (!isInterrupted() && !paused) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        interrupt();
                        break;
                    }
                }

                //reset in case of catching exception
                if (task.getNumberOfChunks() == 1) {
                    // The range is cleared so the next attempt sends no Range header.
                    chunk.setTempBegin(0);
                    chunk.setTempEnd(0);
                } else {
                    // If the range was already fully written before the failure, the chunk is not
                    // counted as an error and retries stop.
                    if (chunk.getTempBegin() > chunk.getTempEnd()) {
                        hasError = false;
                        break;
                    }
                }
            } catch (Exception e) {
                hasError = true;
                e.printStackTrace();
            }
        }

        // The outcome is copied onto the chunk. Moderator saves it and drops this thread from its
        // map.
        chunk.setCompleted(completed);
        chunk.setPaused(paused);
        chunk.setHasError(hasError);
        chunk.setLastError(lastError);
        moderator.onChunkUpdated(chunk);
    }

}
