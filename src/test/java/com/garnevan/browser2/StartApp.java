package com.garnevan.browser2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.garnevan.browser2.browser.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's launcher activity with the real
 * Application, manifest, resources and assets, goes through the intro into MainActivity as a
 * person would, types the -Durl text into the address bar and presses Go. Each screen it shows is
 * saved as a PNG in target/screens. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File screens = new File("target/screens");
    private int screenCount;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName());
        save(activity, "intro");

        // The intro's Next button until it says Done, then Done
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null) {
            Button button = findButton(activity.getWindow().getDecorView(), "NEXT", "DONE");
            System.out.println("press " + button.getText());
            button.performClick();
            save(activity, "intro");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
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
    }

    private void save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static Button findButton(View view, String... texts) {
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
