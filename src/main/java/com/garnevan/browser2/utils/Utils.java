/*
 * Static helpers for a browser app. They show toasts, parse URLs into search text, domains and
 * download file names, keep the floating popup width in default shared preferences, and turn
 * bookmark cursor rows into objects. Other helpers save a home page thumbnail, describe timestamps
 * relative to today, check connectivity, size dialogs, copy to the clipboard and fetch a page's
 * title. Some helpers chain others: getUrlName runs getFileExtension, getFileNameExceptExtension
 * and reFormatFileName; getPageTitle runs parseContentType, ContentType and getCharset;
 * getFriendlyDayString relies on toJulianDay. The only shared state is the compiled regex
 * patterns; saveFloatingSize and getFloatingSize share one preference key.
 */
package com.garnevan.browser2.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garnevan.browser2.R;
import com.garnevan.browser2.bookmark.Bookmark;
import com.garnevan.browser2.bookmark.database.BookmarkHelper;
import com.garnevan.browser2.constant.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final int REQUEST_WRITE_STORAGE = 199;

    public static void showToast(Context context, int stringId) {
        Toast.makeText(context, context.getString(stringId), Toast.LENGTH_LONG).show();
    }

    /**
     * The extra string fills the resource's format placeholder, and the toast uses the long
     * duration like the single-argument overload.
     */
    public static void showToast(Context context, int stringId, String addString) {
        Toast.makeText(context, context.getString(stringId, addString), Toast.LENGTH_LONG).show();
    }

    /**
     * The runnable is posted to the main looper so worker threads can show a toast; this variant
     * uses the short duration.
     */
    public static void showToastFromBackground(final Context context, final int stringId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(stringId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Example: 3,723,000 ms gives second = 3000 / 1000 = 3, minute = 62, hour = 1, then minute =
     * 2, so "1:02:03"; 125,000 ms has no hour and gives "2:05".
     */
    public static String formatMillis(int position) {
        String time = "";
        int second = (position % 60000) / 1000;
        int minute = position / 60000;
        int hour = minute / 60;
        minute = minute % 60;
        if (hour > 0) {
            time = String.format(AppConstants.DEFAULT_LOCALE, "%d:%02d:%02d", hour, minute, second);
        } else {
            time = String.format(AppConstants.DEFAULT_LOCALE, "%d:%02d", minute, second);
        }
        return time;
    }

    /**
     * Returns the value of the "q=" parameter up to the next "&"; if decoding throws, the input
     * url comes back unchanged. Example: "…/search?q=red+cats&hl=en" decodes "+" to a space and
     * yields "red cats".
     */
    public static String getSearchText(String url) {
        String txtSearch = url;
        try {
            String decoded = URLDecoder.decode(url, AppConstants.URL_ENCODING);
            // Decoding "%2520" leaves a literal "%20", which this second pass turns into a space.
            decoded = decoded.replaceAll("%20", " ");
            // The index is found in the decoded string it is applied to. If "q=" is absent, the
            // index is -1 and the substring starts at 1.
            int startPosition = decoded.indexOf("q=");
            decoded = decoded.substring(startPosition + 2);
            if (decoded.contains("&")) {
                int endPosition = decoded.indexOf("&");
                txtSearch = decoded.substring(0, endPosition);
            } else {
                txtSearch = decoded;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return txtSearch;
    }

    /**
     * The width is the default display's width in pixels, taken from the window service.
     */
    public static int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * The value is stored under the key that getFloatingSize reads; apply() writes it
     * asynchronously.
     */
    public static void saveFloatingSize(int width, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AppConstants.POPUP_SIZE_KEY, width);
        editor.apply();
    }

    public static int getFloatingSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the larger of two thirds of the display width and the min_floating_width
        // dimension, so a 1080 px display gives at least 720 px. The default applies only when
        // nothing is saved; a saved width is returned as stored.
        int minWidth = Math.max(2 * Utils.getDisplayWidth(context) / 3, context.getResources().getDimensionPixelOffset(R.dimen.min_floating_width));
        int floatingWidth = preferences.getInt(AppConstants.POPUP_SIZE_KEY, minWidth);
        return floatingWidth;
    }

    /**
     * The scan starts at the first row whatever the cursor's position and reads columns by the
     * contract's fixed indices. A cursor with no rows yields null rather than an empty list, and
     * the cursor is left open for the caller.
     */
    public static ArrayList<Bookmark> getBookMarksFromCursor(Cursor cursor) {
        ArrayList<Bookmark> data = null;
        if (cursor.moveToFirst()) {
            data = new ArrayList<>();

            do {
                Bookmark bookmark = new Bookmark(
                        cursor.getString(BookmarkHelper.BookmarkContract.COLUMN_URL_ID),
                        cursor.getString(BookmarkHelper.BookmarkContract.COLUMN_TITLE_ID),
                        toBitmap(cursor.getBlob(BookmarkHelper.BookmarkContract.COLUMN_THUMBNAIL_ID)));
                data.add(bookmark);
            }
            while (cursor.moveToNext());
        }

        return data;
    }

    // A bookmark saved without a favicon has no thumbnail bytes
    private static Bitmap toBitmap(byte[] image) {
        return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * A new thread makes up to 10 attempts, each after a one-second sleep, so the view has time to
     * be laid out. createBitmap throws while the width is still 0; that exception ends the attempt
     * and the loop retries. The thumbnail is 3/4 as tall as it is wide (1080 px wide gives 810 px)
     * and overwrites the app-private file as PNG.
     */
    public static void createThumbForHomePage(final Context context, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                int attempts = 0;
                while (!saved && attempts < 10) {
                    try {
                        attempts++;
                        //wait a second before each attempt
                        Thread.sleep(1000);
                        Bitmap bm;
                        view.setDrawingCacheEnabled(true);
                        bm = Bitmap.createBitmap(view.getWidth(), 3 * view.getWidth() / 4, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        view.draw(canvas);
                        view.destroyDrawingCache();
                        FileOutputStream fosIcon = context.openFileOutput(AppConstants.THUMBNAIL_FOR_HOME_PAGE,
                                Context.MODE_PRIVATE);
                        // PNG is lossless, so the quality value of 100 has no effect here.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fosIcon);
                        fosIcon.close();
                        bm.recycle();
                        saved = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static String getUrlDomain(String url) {
        String domain = null;
        try {
            domain = url.toLowerCase(AppConstants.LOCALE);
            //In case of http://google.com/...
            int slashesPosition = domain.indexOf('/', 8);
            if (slashesPosition != -1) {
                domain = domain.substring(0, slashesPosition);
            }
            URI uri = new URI(domain);
            String host = uri.getHost();
            if (host != null) {
                domain = host.startsWith("www.") ? host.substring(4) : host;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            domain = null;
        } catch (NullPointerException ne) {
            domain = null;
        }

        return domain;
    }

    public static String getUrlName(String url) {
        url = url.toLowerCase(AppConstants.LOCALE);
        int slashPosition = url.lastIndexOf('/');
        String fileName;
        if (slashPosition < 0) {
            fileName = AppConstants.DEFAULT_DOWNLOAD_FILE_NAME;
        } else {
            fileName = url.substring(slashPosition + 1);
        }
        String format = getFileExtension(fileName);
        fileName = getFileNameExceptExtension(fileName);
        fileName = Utils.reFormatFileName(fileName) + format;
        return fileName;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the display's density, so with a density of 2, 10 dp gives 20 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Converts the local calendar date to a Julian Day Number, so times on the same local day get
     * the same value and consecutive days differ by 1. For January, shift is 1, so the month term
     * is ((1 + 12 - 3) * 153 + 2) / 5 = 306, counting January as month 10 of a year that starts in
     * March.
     */
    private static int toJulianDay(long timeInMillis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int shift = (14 - month) / 12;
        int shiftedYear = year + 4800 - shift;
        return day + ((month + shift * 12 - 3) * 153 + 2) / 5 + shiftedYear * 365 +
                shiftedYear / 4 - shiftedYear / 100 + shiftedYear / 400 - 32045;
    }

    /**
     * Day numbers are compared, not elapsed hours, so 23:59 yesterday still counts as yesterday. A
     * time 3 days back satisfies startDay > currentDay - 7 and gets a weekday name, as in " at
     * Monday, 14:05". Future days also land in the weekday branch.
     */
    public static String getFriendlyDayString(Context context, long time) {
        //returns Today, Yesterday, a weekday, or a date, followed by the time
        long now = System.currentTimeMillis();
        int startDay = toJulianDay(time);
        int currentDay = toJulianDay(now);

        String dayString;
        // Hours use 24-hour format, and all formatting uses AppConstants.DEFAULT_LOCALE rather
        // than the context's configuration.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", AppConstants.DEFAULT_LOCALE);

        String timeString = hourFormat.format(time);

        if (startDay == currentDay) {
            dayString = context.getString(R.string.today);
        } else if (startDay == currentDay - 1) {
            dayString = context.getString(R.string.yesterday);
        } else if (startDay > currentDay - 7) {
            SimpleDateFormat format = new SimpleDateFormat("EEEE", AppConstants.DEFAULT_LOCALE);
            dayString = format.format(time);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM", AppConstants.DEFAULT_LOCALE);
            dayString = format.format(time);
        }

        dayString = " at " + dayString + ", " + timeString;

        return dayString;
    }

    /**
     * A null active network means no connection; a network still connecting counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The dialog is created but not shown, and touches outside do not cancel it. Existing window
     * attributes are copied first, so only the width and height change. The width is 280 dp
     * converted to pixels, 560 px at density 2. A type of 0 keeps the window's current type.
     */
    public static AlertDialog buildAlertDialog(Context context, AlertDialog.Builder builder, int type) {
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        Window alertDialogWindow = dialog.getWindow();

        WindowManager.LayoutParams layoutParams = alertDialogWindow.getAttributes();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(layoutParams);

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alertDialogWindow.setAttributes(params);

        if (type != 0) {
            alertDialogWindow.setType(type);
        }

        return dialog;
    }

    /**
     * The text is trimmed before copying. A null text only shows the failure toast and leaves the
     * clipboard untouched.
     */
    public static void copyToClipboard(Context context, String copyText) {
        if(copyText != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, copyText.trim());
            clipboard.setPrimaryClip(clip);

            showToast(context,R.string.toast_copy_successful);
        }
        else {
            showToast(context,R.string.toast_copy_fail);
        }
    }

    /**
     * The capture is greedy and DOTALL, so with several title elements it runs from the first
     * opening tag to the last closing tag and may span line breaks.
     */
    private static final Pattern titlePattern =
            Pattern.compile("\\<title>(.*)\\</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Performs blocking network I/O, which Android rejects on the main thread, so callers must run
     * it elsewhere. Any exception, a content type other than MIME_TYPE_TEXT_HTML, or a page
     * without a matching title yields null. A missing Content-Type header is treated as HTML.
     */
    public static String getPageTitle(String address) {
        String title = null;
        try {
            URL url = new URL(address);
            URLConnection urlConnection = url.openConnection();
            ContentType contentType = parseContentType(urlConnection);
            // The comparison is exact, so the mime type must match
            // AppConstants.MIME_TYPE_TEXT_HTML character for character.
            boolean parsePageTitle = contentType == null || contentType.mimeType.equals(AppConstants.MIME_TYPE_TEXT_HTML);
            if (parsePageTitle) {
                Charset charset = getCharset(contentType);
                if (charset == null) charset = Charset.defaultCharset();
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
                char[] buf = new char[1024];
                StringBuilder out = new StringBuilder();

                int count;
                int totalCount = 0;
                // read at most about 8192 characters of the page
                try {
                    // The limit is tested before each read, so up to 1023 characters past 8192 can
                    // be appended, 9215 at most.
                    while ((totalCount < 8192) && (count = reader.read(buf, 0, buf.length)) != -1) {
                        out.append(buf, 0, count);
                        totalCount += count;
                    }
                } finally {
                    reader.close();
                }

                Matcher matcher = titlePattern.matcher(out);
                if (matcher.find()) {
                    title = matcher.group(1);
                    // Runs of whitespace and angle brackets collapse to one space, so "Home\n
                    // Page" becomes "Home Page".
                    title = title.replaceAll("[\\s\\<>]+", " ");
                    title = title.trim();
                }
            }
        } catch (Exception e) {
        }
        return title;
    }

    /**
     * Finds the HTTP Content-Type header of the connection, or null if it has none.
     */
    private static ContentType parseContentType(URLConnection urlConnection) {
        // Headers are walked by index. With HttpURLConnection, index 0 is the status line, whose
        // key is null. The loop ends once both key and value are null, past the last header. The
        // name match is case-sensitive, so a lowercase "content-type" is missed and null is
        // returned.
        ContentType contentType = null;
        String headerName;
        String headerValue;
        int i = 0;
        boolean stop = true;

        do {
            headerName = urlConnection.getHeaderFieldKey(i);
            headerValue = urlConnection.getHeaderField(i);
            if (headerName != null && headerName.equals("Content-Type")) {
                contentType = new ContentType(headerValue);
                break;
            }
            i++;
            stop = headerName != null || headerValue != null;
        } while (stop);

        return contentType;
    }

    /**
     * Example: "text/html; charset=UTF-8" gives mimeType "text/html" and charset "UTF-8". Without
     * a ";" the whole header becomes mimeType and charset stays null.
     */
    private static final class ContentType {
        private String mimeType;
        private String charset;
        private static final Pattern charsetPattern =
                Pattern.compile("charset=([-_a-zA-Z0-9]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        private ContentType(String httpContentType) {
            if (httpContentType == null) {
                throw new IllegalArgumentException(
                        "ContentType must be constructed with a not-null headerValue");
            }
            int n = httpContentType.indexOf(";");
            if (n != -1) {
                mimeType = httpContentType.substring(0, n);
                Matcher matcher = charsetPattern.matcher(httpContentType);
                if (matcher.find()) {
                    charset = matcher.group(1);
                }
            } else {
                mimeType = httpContentType;
            }
        }
    }

    /**
     * Returns null when no charset was given or the platform does not support it; getPageTitle
     * then falls back to the default charset.
     */
    private static Charset getCharset(ContentType contentType) {
        if (contentType != null && contentType.charset != null && Charset.isSupported(contentType.charset))
            return Charset.forName(contentType.charset);
        else
            return null;
    }

    /**
     * Every character other than letters, digits and underscore becomes a space, so dots vanish
     * too, which is why callers split off the extension first. Example: "my file (1)" becomes "my
     * file  1" after trimming, then "my-file-1".
     */
    public static String reFormatFileName(String fileName) {
        fileName = fileName.replaceAll("[^\\w]", " ").trim();
        return fileName.replaceAll("\\s+", "-");
    }

    /**
     * An empty name is invalid. Otherwise the name is valid only if replacing the characters \ / :
     * * ? " < > | changes nothing.
     */
    public static boolean isValidName(String fileName) {
        if (!fileName.isEmpty()) {
            String cleanedName = fileName.replaceAll("[\\\\/:*?\"<>|]", " ");
            return fileName.equals(cleanedName);
        }
        return false;
    }

    /**
     * The extension includes its dot and is kept only with 3 or 4 characters after it: ".mp4" and
     * ".jpeg" pass, ".gz" does not. A dot earlier in a path, as in "site.com/file", yields a long
     * tail that is rejected.
     */
    public static String getFileExtension(String url) {
        int lastDot = url.lastIndexOf(".");
        String extension = "";
        if (lastDot >= 0) {
            extension = url.substring(lastDot);
            if (extension.length() != 4 && extension.length() != 5) {
                extension = "";
            }
        }
        return extension;
    }

    /**
     * Everything from the last dot is removed, so ".hidden" becomes empty; a name without a dot is
     * returned unchanged.
     */
    public static String getFileNameExceptExtension(String fileName) {
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot >= 0) {
            fileName = fileName.substring(0, lastDot);
        }
        return fileName;
    }

    /**
     * Builds a file-scheme Uri for the path; if Uri.fromFile throws, null is returned.
     */
    public static Uri getUriFromSaveAddress(Context context, String fileAddress){
        Uri input = null;
        File file = new File(fileAddress);

        try{
            input = Uri.fromFile(file);
        }
        catch (Exception e){
        }

        return input;
    }
}
