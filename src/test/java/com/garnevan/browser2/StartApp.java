/*
 * The single test walks the screens in turn, and both save overloads number their PNGs from one
 * counter, so the files sort in the order they were taken. The launcher activity is found through
 * the package manager's launch intent. Each later screen is built from the intent the previous one
 * recorded, instead of being started by the system. findButton and findWebView search the view
 * tree depth first, so the intro is driven without knowing its resource ids.
 */
package com.garnevan.browser2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.garnevan.browser2.browser.CustomWebView;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.download.DownloadActivity;
import com.garnevan.browser2.download.DownloadService;
import com.garnevan.browser2.download.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's launcher activity with the real
 * Application, manifest, resources and assets, goes through the intro into MainActivity as a
 * person would, types the -Durl text into the address bar and presses Go. With -Ddownload=FILE it
 * serves that file on 127.0.0.1, follows a link to it from the page through the confirm dialog
 * until the notification says it completed, and opens the downloads screen. Each screen it shows
 * is saved as a PNG in target/screens. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File screens = new File("target/screens");
    private int screenCount;

    @Test
    public void start() throws Exception {
        // If the folder cannot be made, the first save throws when it opens its file.
        screens.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher's class name is only known at run time from the manifest, so the compiler
        // cannot check this cast.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName());
        save(activity, "intro");

        // The intro's Next button until it says Done, then Done
        Intent next;
        // Robolectric records started activities instead of running them, so the loop ends once
        // the intro has started one. Each round needs a visible button reading exactly NEXT or
        // DONE.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null) {
            Button button = findButton(activity.getWindow().getDecorView(), "NEXT", "DONE");
            System.out.println("press " + button.getText());
            button.performClick();
            save(activity, "intro");
        }

        // Built from the intent the intro recorded, so MainActivity receives what the intro sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // An activity started during setup is taken to be the overlay permission request, and
        // granting is simulated in Robolectric's settings instead of through that screen.
        Intent permission = shadowOf(main).getNextStartedActivity();
        if (permission != null) {
            System.out.println("asks for " + permission.getAction() + "; granted");
            ShadowSettings.setCanDrawOverlays(true);
        }
        CustomWebView webView = findWebView(main.getWindow().getDecorView());
        System.out.println("home page: " + shadowOf(webView).getLastLoadedUrl());
        save(main, "main");

        String text = System.getProperty("url");
        if (text != null) {
            AutoCompleteTextView addressBar = (AutoCompleteTextView) main.findViewById(R.id.address_bar);
            addressBar.requestFocus();
            addressBar.setText(text);
            addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
            System.out.println("typed \"" + text + "\", Go: web view asked to load "
                    + shadowOf(webView).getLastLoadedUrl());
            save(main, "main-typed");
        }

        String download = System.getProperty("download");
        if (download != null) {
            // The file is read whole into memory; the server and the byte comparison afterwards
            // both use this array.
            download(main, webView, Files.readAllBytes(Paths.get(download)));
        }
    }

    // A link on the page to a file served on 127.0.0.1, through the confirm dialog to the end
    private void download(MainActivity main, CustomWebView webView, byte[] data) throws Exception {
        FileServer server = new FileServer(data);
        String link = server.url("/file.bin");
        System.out.println("the page links to " + link);
        // Arguments follow the download listener's order: the URL, an empty user agent, no content
        // disposition, the MIME type and the content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "", null,
                "application/octet-stream", data.length);
        // Android hands the recorded intent to the service
        Robolectric.buildService(DownloadService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1);
        // The service shows its confirm dialog as the latest dialog; its file name, size and save
        // path fields are printed before the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.tv_file_name, R.id.tv_file_size, R.id.tv_save_path}) {
            System.out.println("confirm dialog: " + ((TextView) confirm.findViewById(id)).getText());
        }
        save(confirm.getWindow().getDecorView(), "confirm");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("press " + confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = "";
        // Polls notification 102 up to 1000 times with 10 ms sleeps, about ten seconds, running
        // main-looper work each time; a missing notification counts as empty text.
        for (int i = 0; i < 1000 && !text.startsWith("Completed"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications).getNotification(102);
            text = notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("notification: " + text);
        File saved = new File(AppConstants.DEFAULT_SAVE_DIRECTORY, "file.bin");
        // A missing file is compared against null, so the check prints false instead of throwing.
        System.out.println("saved " + saved + ": " + saved.length() + " bytes, byte for byte the same: "
                + Arrays.equals(data, saved.exists() ? Files.readAllBytes(saved.toPath()) : null));
        server.stop();

        // The notification opens the downloads screen
        Intent open = shadowOf(shadowOf(notifications).getNotification(102).contentIntent).getSavedIntent();
        // The notification's pending intent keeps the intent it wraps, and that intent is used to
        // build the downloads screen directly.
        save(Robolectric.buildActivity(DownloadActivity.class, open).setup().get(), "downloads");
    }

    private void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private void save(View root, String name) throws Exception {
        // Pending main-looper work such as layout runs before drawing, so the bitmap shows the
        // settled screen. The root must already have a non-zero size, or createBitmap throws.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is incremented first, so names run 01-intro.png, 02-intro.png and so on.
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static Button findButton(View view, String... texts) {
        // Pre-order search: a shown button whose text equals one of the texts exactly, case
        // included, wins before any later sibling is looked at. The method returns null when
        // nothing matches.
        if (view instanceof Button && view.isShown()) {
            for (String text : texts) {
                if (text.contentEquals(((Button) view).getText())) {
                    return (Button) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), texts);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static CustomWebView findWebView(View view) {
        // Same depth-first walk as findButton, but any CustomWebView matches, shown or not.
        if (view instanceof CustomWebView) {
            return (CustomWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomWebView webView = findWebView(((ViewGroup) view).getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }
}
