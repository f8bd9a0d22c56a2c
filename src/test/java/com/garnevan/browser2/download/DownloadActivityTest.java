/*
 * Drives the download list screen under Robolectric against a real SQLite task table. It checks
 * the list order, the spinner filters, live updates from the download manager's listener, the row
 * buttons, multi-select delete and image thumbnails. Each test resets the manager singleton,
 * writes tasks with chosen states and times through the tracker, then builds the activity with
 * open() so it loads those rows. The helpers idle the main looper before walking the
 * RecyclerView's children, so changes posted to the looper are applied first. Robolectric records
 * started services and activities instead of running them, so tests pull those intents from the
 * shadows and check them or hand them on.
 */
package com.garnevan.browser2.download;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.download.core.DownloadManagerPro;
import com.garnevan.browser2.download.database.DownloadDbHelper;
import com.garnevan.browser2.download.database.DownloadDbTracker;
import com.garnevan.browser2.download.listener.DownloadManagerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Milliseconds in one day; tasks set 40 or more days back are the ones the time filter drops.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private File folder;
    private DownloadDbTracker tracker;
    private DownloadActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // A fresh process: the manager is made anew
        ReflectionHelpers.setStaticField(DownloadManagerPro.class, "instance",
                ReflectionHelpers.callConstructor(DownloadManagerPro.class));
        app = RuntimeEnvironment.getApplication();
        // A private folder under the app's files directory; finished tasks get a real file here so
        // opening and deleting have something to act on.
        folder = new File(app.getFilesDir(), "saved");
        folder.mkdirs();
        tracker = new DownloadDbTracker(app);
    }

    /**
     * Inserts one task of size 1000 and returns its row id; the loopback URL is never fetched by
     * these tests.
     */
    private int addTask(String name, String mimeType, int state, long time) throws Exception {
        Task task = new Task(name, "http://127.0.0.1/" + name, mimeType, folder.getPath(), 1000);
        task.setState(state);
        int id = (int) tracker.insertTask(task);
        SQLiteDatabase db = new DownloadDbHelper(app).getWritableDatabase();
        // time_in_millis is overwritten with raw SQL so each test fixes the list order and the age
        // the time filter sees; for example, now - 40 * DAY makes photo.png old enough to drop
        // out.
        db.execSQL("UPDATE tasks SET time_in_millis = ? WHERE id = ?", new Object[]{time, id});
        // State 5 is the one these tests treat as finished, so a 1000-byte file matching the task
        // size is written for it, for later tests to open or delete.
        if (state == 5) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(new byte[1000]);
            }
        }
        return id;
    }

    private void open() {
        // setup() runs create, start and resume, so the activity reads every task inserted before
        // this call.
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.download_list);
    }

    private List<String> names() {
        // Idling first lets pending adapter changes lay out; without it the children could still
        // show the old rows.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Reads the rows attached to the RecyclerView, which in these tests hold at most four
        // tasks.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.download_name_tv)).getText().toString());
        }
        return names;
    }

    /**
     * Selects a spinner entry and returns the rows left; tests put a spinner back to 0 before
     * checking another so each filter is seen alone.
     */
    private List<String> filter(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        return names();
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private DownloadManagerListener managerListeners() {
        // Reads the manager's private listenerModerator so a test can fire the callbacks a
        // download would send, without running one.
        return ReflectionHelpers.getField(DownloadManagerPro.getInstance(), "listenerModerator");
    }

    @Test
    public void listsTheTasksAndFiltersThemByTypeTimeAndState() throws Exception {
        long now = System.currentTimeMillis();
        addTask("clip.mp4", "video/*", 3, now);
        addTask("photo.png", "image/*", 3, now - 40 * DAY);
        addTask("page.html", "text/html", 5, now - 1000);
        addTask("doc.pdf", "application/pdf", 5, now - 41 * DAY);
        open();

        // Rows come newest first by time_in_millis: now, now - 1 s, now - 40 days, now - 41 days.
        assertEquals(Arrays.asList("clip.mp4", "page.html", "photo.png", "doc.pdf"), names());
        assertEquals(Arrays.asList("clip.mp4"), filter(R.id.filter_type, 1));
        assertEquals(Arrays.asList("photo.png"), filter(R.id.filter_type, 2));
        assertEquals(Arrays.asList("page.html"), filter(R.id.filter_type, 3));
        assertEquals(Arrays.asList("doc.pdf"), filter(R.id.filter_type, 4));
        filter(R.id.filter_type, 0);
        // State position 1 keeps the two state-5 tasks and position 2 keeps the two state-3 ones.
        assertEquals(Arrays.asList("page.html", "doc.pdf"), filter(R.id.filter_state, 1));
        assertEquals(Arrays.asList("clip.mp4", "photo.png"), filter(R.id.filter_state, 2));
        filter(R.id.filter_state, 0);
        // Time position 3 keeps the two tasks from the last second and drops the 40- and
        // 41-day-old ones.
        assertEquals(Arrays.asList("clip.mp4", "page.html"), filter(R.id.filter_time, 3));
    }

    @Test
    public void theManagersCallsKeepTheRowsLive() throws Exception {
        int clip = addTask("clip.mp4", "video/*", 2, System.currentTimeMillis());
        open();

        // A progress of 42.5 with 1048576 of 2097152 bytes shows as 42% and 1.00/2.00 Mb, so the
        // percent is cut to a whole number and the sizes are in MiB with two decimals.
        managerListeners().onDownloadProcess(clip, 42.5, 1048576, 2097152);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42% | 1.00/2.00 Mb", ((TextView) row(0).findViewById(R.id.speed_size_tv)).getText().toString());

        Task task = tracker.getTaskInfoFromId(clip);
        // The stored state is set to 3 before the pause callback fires, so the refreshed row reads
        // a paused task.
        task.setState(3);
        tracker.updateTask(task);
        managerListeners().OnDownloadPaused(clip);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) row(0).findViewById(R.id.speed_size_tv)).getText().toString().startsWith("0% | 0.00/0.00 Mb | Paused"));

        // A time of now + 1000 sorts the new row above clip.mp4.
        int page = addTask("page.html", "text/html", 5, System.currentTimeMillis() + 1000);
        managerListeners().OnNewDownloadAdded(page);
        assertEquals(Arrays.asList("page.html", "clip.mp4"), names());
        managerListeners().onDownloadTaskDeleted(clip);
        assertEquals(Arrays.asList("page.html"), names());
    }

    @Test
    public void theRowButtonsPauseResumeAndOpenAFinishedFile() throws Exception {
        int running = addTask("clip.mp4", "video/*", 2, System.currentTimeMillis());
        int paused = addTask("photo.png", "image/*", 3, System.currentTimeMillis() - 1000);
        addTask("page.html", "text/html", 5, System.currentTimeMillis() - 2000);
        open();

        // The control of a running row (state 2) starts DownloadService with the pause action for
        // that task id.
        row(0).findViewById(R.id.iv_download_control).performClick();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("action.pause.download.task.taskId", pause.getAction());
        assertEquals(running, pause.getIntExtra("extra.task.taskId", -1));

        // The control of a paused row (state 3) starts the service with the start action instead.
        row(1).findViewById(R.id.iv_download_control).performClick();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("action.start.download.task.taskId", resume.getAction());
        assertEquals(paused, resume.getIntExtra("extra.task.taskId", -1));

        // Tapping a finished row opens its file with ACTION_VIEW, carrying the task's path and
        // MIME type.
        row(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(folder, "page.html").getPath(), view.getData().getPath());
        assertEquals("text/html", view.getType());
    }

    @Test
    public void aLongPressSelectsRowsThatDeleteRemovesWithTheirFiles() throws Exception {
        addTask("page.html", "text/html", 5, System.currentTimeMillis());
        addTask("doc.pdf", "application/pdf", 5, System.currentTimeMillis() - 1000);
        addTask("clip.mp4", "video/*", 3, System.currentTimeMillis() - 2000);
        open();

        // A long press starts selection mode: checkboxes show on the other rows too, row 2
        // included, and the title counts the selection.
        row(0).performLongClick();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.checkbox).getVisibility());
        assertEquals("1 selected", activity.getTitle().toString());
        // In selection mode a tap adds the row, taking the count to 2.
        row(1).performClick();
        assertEquals("2 selected", activity.getTitle().toString());

        // Back leaves selection mode, hiding the checkboxes and restoring the title, without
        // finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, row(0).findViewById(R.id.checkbox).getVisibility());
        assertEquals("Downloads", activity.getTitle().toString());
        assertFalse(activity.isFinishing());

        row(0).performLongClick();
        row(1).performClick();
        // Delete starts remove intents flagged to remove the file; the loop drains them into a
        // service built here, because Robolectric only records them.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        for (Intent remove = shadowOf(app).getNextStartedService(); remove != null;
             remove = shadowOf(app).getNextStartedService()) {
            assertTrue(remove.getBooleanExtra("extra.remove.file", false));
            service.onStartCommand(remove, 0, 1);
        }
        // Only the unselected clip.mp4 remains, and both finished files are gone from disk.
        assertEquals(Arrays.asList("clip.mp4"), names());
        assertFalse(new File(folder, "page.html").exists());
        assertFalse(new File(folder, "doc.pdf").exists());
    }

    /**
     * Native graphics let Bitmap.compress write a real PNG for the thumbnail loader to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailsOfFinishedImagesFollowTheSetting() throws Exception {
        addTask("photo.png", "image/*", 5, System.currentTimeMillis());
        // With the setting off, a finished image shows the ic_image_file_thum resource and nothing
        // is loaded.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_downloaded_files_thumbnail", false).commit();
        open();
        ImageView control = (ImageView) row(0).findViewById(R.id.iv_download_control);
        assertEquals(R.drawable.ic_image_file_thum, shadowOf(control.getDrawable()).getCreatedFromResId());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_downloaded_files_thumbnail", true).commit();
        // The zero-filled file from addTask is replaced by a decodable 8x8 PNG before the screen
        // is opened again.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        View progress = row(0).findViewById(R.id.load_thumbnail_progress);
        // Glide loads the thumbnail on its own threads
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            // Each round sleeps 10 ms for the loader's threads and advances the main looper 20 ms
            // so their results land; 500 rounds cap the wait at about five seconds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A hidden progress bar with the control visible marks a finished load.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_download_control).getVisibility());
    }
}
