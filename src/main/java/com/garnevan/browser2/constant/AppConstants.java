/*
 * Collects the app's shared constant values: asset paths, intent action and extra names, MIME
 * types, request and notification codes, browser state codes, preference keys, user agents,
 * download intent keys and search URL prefixes. Only two fields are computed when the class loads,
 * the default locale and the default save directory. SUGGESTION_KEYWORDS is an array whose
 * contents are reordered at runtime by TextSuggestionAdapter.
 */
package com.garnevan.browser2.constant;

import android.os.Environment;

import java.util.Locale;

public class AppConstants {
    public static final String HOME_PAGE = "file:///android_asset/HOME_PAGE.html";
    public static final String THUMBNAIL_FOR_HOME_PAGE = "home_page_thumb.png";

    public static final String PACKAGE_NAME ="com.garnevan.browser2";

    /**
     * These action strings share the package-name prefix, which keeps them distinct from actions
     * broadcast by other apps.
     */
    public static final String NOTIFICATION_SHOW_ACTION ="com.garnevan.browser2.action.show";
    public static final String NOTIFICATION_PLAY_PAUSE_ACTION ="com.garnevan.browser2.action.play_pause";
    public static final String NOTIFICATION_PREVIOUS_ACTION ="com.garnevan.browser2.action.previous";
    public static final String NOTIFICATION_NEXT_ACTION ="com.garnevan.browser2.action.next";
    public static final String NOTIFICATION_STOP_ACTION ="com.garnevan.browser2.action.stop";

    public static final String MIME_TYPE_IMAGE = "image/*";
    public static final String MIME_TYPE_VIDEO = "video/*";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MIME_TYPE_AUDIO = "audio/mpeg";
    public static final String MIME_TYPE_ANY = "*/*";

    public static final String ACTION_NEW_LINK_FOUND = "com.garnevan.browser2.action.new_link_found";
    public static final String BROADCAST_EXTRA_MEDIAITEM = "com.garnevan.browser2.action.broadcast_extra";
    public static final String ACTION_HANDLED_MEDIA_ITEM = "com.garnevan.browser2.handled_media_item";
    public static final String ACTION_RESTORE_FLOATING_WINDOW = "action.restore.floating.window";
    public static final String ACTION_CHANGE_FLOATING_SIZE = "com.garnevan.browser2.change_floating_size";
    public static final String ACTION_START_DOWNLOADS_ACTIVITY_FROM_SERVICE = "action.start.downloads.activity";

    public static final String BOOKMARK_RESULT_ACTION = "bookmark_action";
    public static final String TAB_RESULT_ACTION = "tab_action";

    public static final String BOOKMARK_RESULT_ACTION_OPEN ="open_bookmark";
    public static final String BOOKMARK_RESULT_URL = "downloadUrl";
    public static final String TAB_RESULT_ACTION_OPEN ="open_tab";
    public static final String TAB_RESULT_POSITION = "position";
    public static final String TAB_RESULT_ACTION_ADD_NEW = "add_new_tab";
    public static final String TAB_RESULT_ACTION_CLEAR_ALL = "clear_all_tab";

    public static final String TAB_SEND_CURRENT_POSITION = "current_position";

    /**
     * The three request codes, 0, 1 and 3, are distinct, so one result handler can tell their
     * results apart. A new request needs an unused value, such as 2.
     */
    public static final int BOOKMARK_REQUEST_CODE = 1;
    public static final int TAB_REQUEST_CODE = 0;
    public static final int SETTING_REQUEST_CODE = 3;

    /**
     * Android replaces a posted notification that has the same id, so these two must stay
     * different to be shown side by side.
     */
    public static final int NOTIFICATION_ID_PLAY_SERVICE = 101;
    public static final int NOTIFICATION_ID_DOWNLOAD_SERVICE = 102;

    /**
     * Six distinct state codes, 0 through 5. A new state needs a value outside this range.
     */
    public static final int BROWSER_START_LOADING_PAGE = 0;
    public static final int BROWSER_FINISHED_LOADING_PAGE = 1;
    public static final int BROWSER_ENTER_ADDRESS_BAR = 2;
    public static final int BROWSER_LEAVE_ADDRESS_BAR = 3;
    public static final int BROWSER_LEAVE_ADDRESS_BAR_EMPTY = 4;
    public static final int BROWSER_SHOW_HOME_PAGE = 5;

    public static final String GOOGLE_DOMAIN = "google.com";
    public static final String YOUTUBE_DOMAIN = "youtube.com";
    public static final String YOUTUBE_MOBILE_DOMAIN = "m.youtube.com";
    public static final String DREAMFILMHD_DOMAIN = "dreamfilmhd.bz";

    /**
     * Read once when the class loads, so a later change to the system locale does not reach it.
     * HostFilter lower-cases both list entries and lookups with it, which keeps the two consistent
     * for the life of the process.
     */
    public static final Locale LOCALE = Locale.getDefault();
    /**
     * Fixed to US, so formatting done with it does not vary with the device setting.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * Built once when the class loads, from the legacy external storage root plus a fixed folder
     * name.
     */
    public static final String DEFAULT_SAVE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/X3Browser";

    /**
     * Values saved under a key stay tied to its exact string, so renaming a key orphans what was
     * stored before. The ad-block and show-suggestion keys are read with a default of true.
     */
    public static final String PREF_NEW_LINK_ACTION = "new_link";
    public static final String PREF_SEARCH_ENGINE_KEY = "search_engine";
    public static final String PREF_SHOW_SUGGESTION_KEY = "show_suggestion_words";
    public static final String PREF_REQUEST_DESKTOP_SITE = "request_desktop_site";
    public static final String PREF_USING_AD_BLOCK_KEY = "using_ad_block";


    public static final String PREF_STORE_DIRECTORY_KEY = "store_directory_key";
    public static final String PREF_FIRST_OPEN_APP_KEY = "first_open_app";
    public static final String PREF_FIRST_INSTALLED_VERSION_KEY = "KeyFirstVersion";
    public static final String PREF_LAST_INSTALLED_VERSION_KEY = "KeyLastVersion";
    public static final int SIGNIFICANT_UPDATED_VERSION = 1;

    public static final String PREF_AUTO_HIDE_POPUP_TOOLBAR = "hide_popup_toolbar";
    public static final String PREF_FIRST_SHOW_FLOATING_KEY = "first_show_floating";
    public static final String PREF_SHOWN_INTRO = "show_intro";
    public static final String PREF_FIRST_PLAY_TUTORIAL_KEY = "first_play_tutorial";
    public static final String PREF_SHOW_DOWNLOADED_VIDEO_THUMBNAIL = "show_downloaded_files_thumbnail";
    public static final String POPUP_SIZE_KEY = "size";

    /**
     * Charset name to pass to URL encoding and decoding calls.
     */
    public static final String URL_ENCODING = "UTF-8";
    public static final String APP_MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
    public static final String APP_DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
    public static final String DEFAULT_DOWNLOAD_FILE_NAME = "download_file";

    /**
     * A sender and its receiver must use the same constant for each extra and action, or the
     * lookup on the receiving side finds nothing.
     */
    public static final String DOWNLOAD_EXTRA_URL = "extra.download.downloadUrl";
    public static final String DOWNLOAD_EXTRA_MIME_TYPE = "extra.mime.type";
    public static final String DOWNLOAD_EXTRA_REMOVE_FILE = "extra.remove.file";
    public static final String DOWNLOAD_EXTRA_TASK_ID = "extra.task.taskId";
    public static final String DOWNLOAD_EXTRA_SAVE_NAME = "extra.save.name";
    public static final String DOWNLOAD_EXTRA_SIZE = "extra.mime.size";
    public static final String ACTION_EXIT_DOWNLOAD_SERVICE = "action.exit.service";
    public static final String ACTION_START_DOWNLOAD_URL = "action.start.download.downloadUrl";
    public static final String ACTION_START_DOWNLOAD_ALL = "action.start.download.all";
    public static final String ACTION_START_DOWNLOAD_TASK_ID = "action.start.download.task.taskId";
    public static final String ACTION_PAUSE_DOWNLOAD_ALL = "action.pause.download.all";
    public static final String ACTION_PAUSE_DOWNLOAD_TASK_ID = "action.pause.download.task.taskId";
    public static final String ACTION_REMOVE_DOWNLOAD_TASK_ID="action.remove.download.task.taskId";

    public static final String GARNEVAN_SUPPORT_EMAIL = "support@mail.example";

    /**
     * Each prefix ends at its query parameter's '=', so an encoded term can be appended directly.
     * For example, "a b" encoded with URL_ENCODING becomes "a+b" and completes the URL.
     */
    public static final String SEARCH_ENGINE_GOOGLE = "https://www.google.com/search?q=";
    public static final String SEARCH_ENGINE_YAHOO = "https://search.yahoo.com/search?p=";
    public static final String SEARCH_ENGINE_BING = "https://www.bing.com/search?q=";
    public static final String SEARCH_ENGINE_YANDEX = "https://yandex.ru/search/?text=";
    public static final String SEARCH_ENGINE_BAIDU = "https://www.baidu.com/s?wd=";
    public static final String SEARCH_ENGINE_DUCKDUCKGO = "https://duckduckgo.com/?q=";
    public static final String SEARCH_ENGINE_ASK = "https://www.ask.com/web?adt=1&Q=";
    public static final String SEARCH_ENGINE_STARTPAGE = "https://startpage.com/do/search?query=";

    /**
     * Display names listed in the same order as the eight URL prefixes declared above.
     */
    public static final String[] SEARCH_ENGINE = {"Google", "Yahoo", "Bing", "Yandex", "Baidu", "DuckDuckGo", "Ask", "StartPage"};

    public static final int HOME_PAGE_SUGGESTION_COLUMNS = 4;

    /**
     * Declared final, but its elements can still be changed: TextSuggestionAdapter shuffles it in
     * place. Its length also sets how many backgrounds that adapter picks.
     */
    public static final String[] SUGGESTION_KEYWORDS = {"xvids", "phub", "xnx com", "free videos", "x ham", "watch anime"};

    public static final String SETTING_CHANGE_DEFAULT_SEARCH_ACTION = "change_default_search";


}
