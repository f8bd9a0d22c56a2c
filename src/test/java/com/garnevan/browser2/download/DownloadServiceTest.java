/*
 * Runs real downloads end to end. DownloadUtils calls produce service intents, the test hands them
 * to DownloadService, and the service fetches from a local FileServer into a folder set as the
 * store directory. Toasts, task states and notification updates reach the main looper from the
 * download threads, so the wait helpers sleep and idle it until the expected values appear or
 * about ten seconds pass. freshProcess() installs a new manager singleton and drops the service,
 * so the next intent creates a new one, as after a restart. The tests cover chunk ranges, unknown
 * lengths, pause and resume, failures, the notification's buttons, and the confirm dialog's
 * rename, folder picker and remember box.
 */
package com.garnevan.browser2.download;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.download.core.DownloadManagerPro;
import com.garnevan.browser2.download.database.DownloadDbTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * File size in bytes and also the Random seed, so every run serves the same bytes; 200000
     * bytes show as 0.19 Mb in the dialog.
     */
    private static final int SIZE = 200000;

    private Application app;
    private File folder;
    private FileServer server;
    private DownloadDbTracker tracker;
    /**
     * Kept across commands so one service instance sees them in turn, as in a single process; null
     * means the next command creates a new one.
     */
    private ServiceController<DownloadService> service;
    /**
     * Increments for each command, so every startCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getFilesDir(), "saved");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("store_directory_key", folder.getPath()).commit();
        tracker = new DownloadDbTracker(app);
        byte[] data = new byte[SIZE];
        new Random(SIZE).nextBytes(data);
        server = new FileServer(data);
    }

    @After
    public void tearDown() {
        // Stopping frees the port and ends any slow response still being written.
        server.stop();
    }

    // As after the app was killed: a new manager, and Android starts a new service
    private void freshProcess() {
        ReflectionHelpers.setStaticField(DownloadManagerPro.class, "instance",
                ReflectionHelpers.callConstructor(DownloadManagerPro.class));
        service = null;
    }

    // Robolectric records the intent that DownloadUtils sends; Android would hand it to the service
    private void handOn(Intent intent) {
        if (service == null) {
            // The first command after freshProcess() builds and creates the service with this
            // intent; later commands reuse it.
            service = Robolectric.buildService(DownloadService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // Idling after the command runs what the service posts to the main looper, such as showing
        // the confirm dialog.
        service.startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog confirm(String name, String path, long size) {
        // startDownload only starts an intent, which is handed to the service; the confirm dialog
        // it shows is returned. A size of 0 is how these tests ask for an unknown length.
        DownloadUtils.startDownload(app, name, server.url(path), "application/octet-stream", size);
        handOn(shadowOf(app).getNextStartedService());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int firstTaskState() {
        // Takes the tasks returned for state 7 and reports the first one's state, or -1 when none
        // is left, as after a task is removed.
        ArrayList<Task> tasks = DownloadUtils.cursorToTasks(tracker.getTasksInState(7));
        return tasks.isEmpty() ? -1 : tasks.get(0).getState();
    }

    // The download threads report through the main looper
    private void waitFor(String toast, int state) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, idling the looper each time so posted results apply; the
        // asserts after the loop make a timeout fail with the values seen.
        for (int i = 0; i < 1000 && !(ShadowToast.showedToast(toast) && firstTaskState() == state); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowToast.showedToast(toast));
        assertEquals(state, firstTaskState());
    }

    private Notification notification() {
        // The service's notification is read from the shadow NotificationManager under id 102.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim();
    }

    private void waitForNotification(String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !text.equals(notificationText()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(text, notificationText());
    }

    private String[] actionTitles() {
        Notification.Action[] actions = notification().actions;
        String[] titles = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            titles[i] = actions[i].title.toString();
        }
        return titles;
    }

    private void pressAction(int index) {
        // A notification button holds a PendingIntent; its saved intent goes to the service as
        // Android would deliver it.
        handOn(shadowOf(notification().actions[index].actionIntent).getSavedIntent());
    }

    private void pauseTaskOne() throws InterruptedException {
        // The started toast has already shown by now, so this in effect waits for state 3.
        DownloadUtils.pauseDownload(app, 1);
        handOn(shadowOf(app).getNextStartedService());
        waitFor("Download started", 3);
    }

    private void resumeTaskOneToTheEnd() throws InterruptedException {
        // Clearing the delay sends every remaining range at full speed.
        server.delayMillis = 0;
        DownloadUtils.startDownload(app, 1);
        handOn(shadowOf(app).getNextStartedService());
        waitFor("Download completed", 5);
    }

    private void assertDownloaded(File file) throws Exception {
        assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFileOfKnownLengthArrivesWholeInFourRangedChunks() throws Exception {
        AlertDialog dialog = confirm("file.bin", "/file.bin", SIZE);
        assertEquals("Name: file.bin", text(dialog, R.id.tv_file_name));
        // 200000 / 1048576 = 0.1907, shown as 0.19 Mb.
        assertEquals("Size: 0.19 Mb", text(dialog, R.id.tv_file_size));
        assertEquals("Folder: " + folder.getPath(), text(dialog, R.id.tv_save_path));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        waitFor("Download completed", 5);
        assertDownloaded(new File(folder, "file.bin"));
        // The 200000 bytes split four ways: three ranges of 50001 bytes and a last one of 49999
        // ending at byte 199999. A set is compared because the chunk requests can arrive in any
        // order.
        assertEquals(new HashSet<>(Arrays.asList("/file.bin bytes=0-50000", "/file.bin bytes=50001-100000",
                "/file.bin bytes=100001-150000", "/file.bin bytes=150001-199999")), new HashSet<>(server.requests));
        assertEquals("Completed: 1", notificationText());
    }

    @Test
    public void aFileOfUnknownLengthArrivesInOneChunk() throws Exception {
        AlertDialog dialog = confirm("stream.bin", "/stream.bin", 0);
        // With no size known, the dialog hides the size line.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_file_size).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        waitFor("Download completed", 5);
        assertDownloaded(new File(folder, "stream.bin"));
        // Both requests carry no Range header, logged as null, and the file comes whole from the
        // unranged body.
        assertEquals(Arrays.asList("/stream.bin null", "/stream.bin null"), server.requests);
    }

    @Test
    public void aPausedFileOfUnknownLengthResumesWhole() throws Exception {
        // The delay slows the /stream.bin body so the pause lands mid-transfer.
        server.delayMillis = 10;
        click(confirm("stream.bin", "/stream.bin", 0), AlertDialog.BUTTON_POSITIVE);
        File chunk = new File(folder, ".temp/1");
        // Waits until the first bytes reach the single temporary chunk file .temp/1 before
        // pausing.
        for (int i = 0; i < 1000 && chunk.length() == 0; i++) {
            Thread.sleep(10);
        }
        pauseTaskOne();
        resumeTaskOneToTheEnd();
        assertDownloaded(new File(folder, "stream.bin"));
    }

    @Test
    public void aResumedTaskWithEveryChunkOnDiskIsRebuilt() throws Exception {
        // Builds a paused task whose chunks are all on disk. Each chunk file, named by its id,
        // holds the bytes from begin to end inclusive, so end + 1 is the exclusive bound for
        // copyOfRange.
        Task task = new Task("file.bin", server.url("/file.bin"), "application/octet-stream", folder.getPath(), SIZE);
        task.setState(3);
        task.setId((int) tracker.insertTask(task));
        tracker.insertChunks(task);
        new File(task.getChunkPath()).mkdirs();
        for (Chunk chunk : tracker.getChunksFromTaskId(task.getId())) {
            Files.write(new File(task.getChunkPath(), String.valueOf(chunk.getId())).toPath(),
                    Arrays.copyOfRange(server.data, (int) chunk.getBegin(), (int) chunk.getEnd() + 1));
        }

        // Resuming must rebuild the file from disk, so the server sees no request at all.
        resumeTaskOneToTheEnd();
        assertDownloaded(new File(folder, "file.bin"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aMissingFileEndsInItsToastAndState() throws Exception {
        // unknown length: the probe fails and the task is removed
        click(confirm("gone.bin", "/gone.bin", 0), AlertDialog.BUTTON_POSITIVE);
        // -1 from firstTaskState means no task is left.
        waitFor("Can't get the file's information", -1);

        // known length: every chunk is refused and the task ends in state 6
        click(confirm("gone.bin", "/gone.bin", SIZE), AlertDialog.BUTTON_POSITIVE);
        waitFor("The link is no longer valid", 6);
    }

    @Test
    public void anEmptyFileOfUnknownLengthIsRemovedAndNotStarted() throws Exception {
        // A fresh server with no data, so /stream.bin answers with an empty body.
        server.stop();
        server = new FileServer(new byte[0]);
        click(confirm("empty.bin", "/stream.bin", 0), AlertDialog.BUTTON_POSITIVE);
        waitFor("Can't download this file", -1);
        // Leaves time for any late start to show its toast before checking that none did and that
        // no chunks were stored for task 1.
        Thread.sleep(300);
        idle();
        assertFalse(ShadowToast.showedToast("Download started"));
        assertTrue(tracker.getChunksFromTaskId(1).isEmpty());
    }

    @Test
    public void pauseThenResumeInAFreshProcessGivesTheWholeFile() throws Exception {
        server.delayMillis = 10;
        click(confirm("file.bin", "/file.bin", SIZE), AlertDialog.BUTTON_POSITIVE);
        // The last range is sent at once, the others slowly: pause once it is all on disk
        File lastChunk = new File(folder, ".temp/4");
        // SIZE - 150001 = 49999, the length of the last range 150001-199999, which the server
        // sends without delay.
        for (int i = 0; i < 1000 && lastChunk.length() < SIZE - 150001; i++) {
            Thread.sleep(10);
        }
        pauseTaskOne();
        // The first range holds 50001 bytes, so a shorter .temp/1 shows the pause came mid-chunk.
        assertTrue(new File(folder, ".temp/1").length() < 50001);

        // The resume then runs in a new manager and a new service.
        freshProcess();
        resumeTaskOneToTheEnd();
        assertDownloaded(new File(folder, "file.bin"));
    }

    @Test
    public void theNotificationCountsTasksAndItsButtonsPauseStartAndExit() throws Exception {
        // 20 ms per KB keeps the download going long enough to see Pause and press it.
        server.delayMillis = 20;
        click(confirm("file.bin", "/file.bin", SIZE), AlertDialog.BUTTON_POSITIVE);
        waitForNotification("Downloading: 1");
        // While downloading, the notification offers Pause alone; once paused, Exit and Start;
        // once complete, Exit alone.
        assertArrayEquals(new String[]{"Pause"}, actionTitles());

        pressAction(0);
        waitForNotification("Paused: 1");
        assertEquals(3, firstTaskState());
        assertArrayEquals(new String[]{"Exit", "Start"}, actionTitles());

        server.delayMillis = 0;
        // Index 1 is Start in the paused layout.
        pressAction(1);
        waitFor("Download completed", 5);
        assertEquals("Completed: 1", notificationText());
        assertArrayEquals(new String[]{"Exit"}, actionTitles());

        pressAction(0);
        // Exit makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void renameThePickersNewFolderAndTheRememberBox() throws Exception {
        // The name clip.mp4 is saved from /file.bin, so the bytes checked at the end are the
        // server's file under the new name.
        AlertDialog dialog = confirm("clip.mp4", "/file.bin", SIZE);

        dialog.findViewById(R.id.rename_file).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.edit_value);
        Button ok = rename.getButton(AlertDialog.BUTTON_POSITIVE);
        name.setText("bad:name.mp4");
        // Of the three names only holiday.mp4 enables OK, being the one with no colon that keeps
        // the .mp4 ending.
        assertFalse(ok.isEnabled());
        name.setText("holiday.mkv");
        assertFalse(ok.isEnabled());
        name.setText("holiday.mp4");
        assertTrue(ok.isEnabled());
        click(rename, AlertDialog.BUTTON_POSITIVE);
        // Closing the rename box leaves the confirm dialog open, showing the new name.
        assertTrue(dialog.isShowing());
        assertEquals("Name: holiday.mp4", text(dialog, R.id.tv_file_name));

        dialog.findViewById(R.id.pick_directory).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_new_dir).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new-folder prompt starts with OK disabled until a name is typed.
        assertFalse(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) prompt.findViewById(R.id.edit_value)).setText("Films");
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        File films = new File(folder, "Films");
        // The folder is made under the current store folder and selected in the picker, which
        // stays open.
        assertTrue(films.isDirectory());
        assertTrue(picker.isShowing());
        assertEquals(films.getAbsolutePath(), text(picker, R.id.tv_selected_dir));
        click(picker, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Folder: " + films.getAbsolutePath(), text(dialog, R.id.tv_save_path));
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        // With the remember box ticked, confirming stores the chosen folder as the store
        // directory.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(films.getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("store_directory_key", null));
        waitFor("Download completed", 5);
        assertDownloaded(new File(films, "holiday.mp4"));
    }
}
