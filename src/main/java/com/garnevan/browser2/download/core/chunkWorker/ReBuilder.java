/*
 * Merges a finished task's chunk files into its saved file on a separate thread, copying each
 * chunk's bytes in list order. When every chunk has been copied it hands back to
 * Moderator.onRebuildDone, which removes the chunk files and rows and moves the task to END.
 */
package com.garnevan.browser2.download.core.chunkWorker;

import android.content.Context;

import com.garnevan.browser2.Application;
import com.garnevan.browser2.R;
import com.garnevan.browser2.download.Chunk;
import com.garnevan.browser2.download.FileUtils;
import com.garnevan.browser2.download.Task;
import com.garnevan.browser2.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class ReBuilder extends Thread {

    private List<Chunk> chunks;
    private Task task;
    private Moderator moderator;

    public ReBuilder(Task task, List<Chunk> chunks, Moderator moderator) {
        this.chunks = chunks;
        this.task = task;
        this.moderator = moderator;
    }

    @Override
    public void run() {
        moderator.listener.OnDownloadRebuildStart(task.getId());
        Context appContext = Application.getInstance().getApplicationContext();
        File targetFile = FileUtils.create(task.getSavePath(),
                task.getFileName());
        try {
            // Append mode means the chunks go after any bytes the target file already holds.
            FileOutputStream out = new FileOutputStream(targetFile, true);
            int bytesRead;
            byte[] buffer = new byte[1024];
            // The order of this list sets the byte order of the merged file.
            for (Chunk chunk : chunks) {
                FileInputStream in = FileUtils.getInputStream(
                        task.getChunkPath(), String.valueOf(chunk.getId()));
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                in.close();
                out.flush();
            }
            out.close();
            // This is reached only after every chunk has been copied, so chunk data is never
            // deleted after a partial merge.
            moderator.onRebuildDone(task, chunks);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.showToastFromBackground(appContext, R.string.toast_can_not_create_file_error);
            e.printStackTrace();
        }
    }

}
