/*
 * Runs as a started, unbound service that turns action intents into calls on the
 * DownloadManagerPro singleton, then redraws one status notification from the manager's
 * downloading, paused and completed counts. It registers as the manager's listener in onCreate and
 * unregisters in onDestroy. In between, download threads call back into it to track active ids in
 * downloadItems and to push progress onto the shared notificationBuilder. A new URL first goes
 * through a confirm dialog; the rename, folder-pick and new-folder dialogs hide it and reopen it,
 * and they write fileName and saveDirectory, which the start button then reads.
 */
package com.garnevan.browser2.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.download.core.DownloadManagerPro;
import com.garnevan.browser2.download.listener.DownloadManagerListener;
import com.garnevan.browser2.utils.AnalyticsUtils;
import com.garnevan.browser2.utils.DirectorySelector;
import com.garnevan.browser2.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Runs downloads through the DownloadManagerPro singleton and mirrors their state in one
 * notification with id NOTIFICATION_ID_DOWNLOAD_SERVICE. It also shows the confirm, rename,
 * folder-pick and new-folder dialogs straight from the service context.
 */
public class DownloadService extends Service implements DownloadManagerListener {

    /**
     * Set by the pause-all action so the next notification shows the pausing state without a start
     * button; buildNotification clears it once the manager reports nothing downloading.
     */
    private boolean allPaused;
    /**
     * Becomes true only after startForeground; the remove action updates downloadItems and may
     * stop the service only while this is set.
     */
    private boolean isForeground;
    /**
     * Holds the ids reported as started and not yet paused, finished or failed. Its size chooses
     * between the raw percent and the combined percent, and its becoming empty triggers the
     * finished bar.
     */
    private DownloadItems downloadItems;
    /**
     * Replaced on every buildNotification and null until the first one, so progress updates always
     * edit the latest builder and keep its text and actions.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Binding is not supported; other components reach the service only through start intents
     * handled in onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {return null;}

    /**
     * Registers before any intent is handled, so callbacks for downloads started through this
     * service reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DownloadManagerPro.getInstance().registerServiceListener(this);
        allPaused = false;
        isForeground = false;
        downloadItems = new DownloadItems();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * An intent carries one action, so at most one of the separate if blocks below runs. Every
     * path returns the default from Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent; such intents and intents without
        // an action are ignored.
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        // Both the URL and the save name must be non-empty, otherwise the intent is dropped
        // without a message. Nothing starts here: the download begins only when the user confirms
        // the dialog. A missing size becomes 0, which hides the size row.
        if (action.equals(AppConstants.ACTION_START_DOWNLOAD_URL)) {
            String downloadUrl = intent.getStringExtra(AppConstants.DOWNLOAD_EXTRA_URL);
            String name = intent.getStringExtra(AppConstants.DOWNLOAD_EXTRA_SAVE_NAME);
            String mimeType = intent.getStringExtra(AppConstants.DOWNLOAD_EXTRA_MIME_TYPE);
            long size = intent.getLongExtra(AppConstants.DOWNLOAD_EXTRA_SIZE, 0);

            if (!(downloadUrl == null || downloadUrl.isEmpty())) {
                if (name != null && !name.isEmpty()) {
                    showDownloadDialog(downloadUrl, name, mimeType, size);
                }
            }
        }

        // Resumes a stored task; -1 marks a missing id extra. An IOException is rethrown as
        // RuntimeException, so startForegroundDownload is not reached in that case.
        if (action.equals(AppConstants.ACTION_START_DOWNLOAD_TASK_ID)) {
            int taskId = intent.getIntExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, -1);
            if (taskId != -1) {
                try {
                    DownloadManagerPro.getInstance().startDownload(taskId);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Foreground starts after startDownload, so the new threads can report progress
                // before any builder exists, which onDownloadProcess checks for.
                startForegroundDownload();
            }
        }

        if (action.equals(AppConstants.ACTION_PAUSE_DOWNLOAD_TASK_ID)) {
            int taskId = intent.getIntExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, -1);
            if (taskId != -1) {
                // The rebuild right after the pause reflects whatever counts the manager reports
                // at that moment.
                DownloadManagerPro.getInstance().pauseDownloadItems(taskId);
                refreshNotification();
            }
        }

        if (action.equals(AppConstants.ACTION_REMOVE_DOWNLOAD_TASK_ID)) {
            int taskId = intent.getIntExtra(AppConstants.DOWNLOAD_EXTRA_TASK_ID, -1);
            // The file is kept on disk unless the extra is true.
            boolean deleteFile = intent.getBooleanExtra(AppConstants.DOWNLOAD_EXTRA_REMOVE_FILE, false);
            if (taskId != -1) DownloadManagerPro.getInstance().deleteDownloadItem(taskId, deleteFile);
            // Without a foreground notification there is nothing to update or stop, so the remove
            // ends after the manager call.
            if (isForeground) {
                downloadItems.removeDownloadItem(taskId);
                int downloading = DownloadManagerPro.getInstance().getDownloadingCount();
                int paused = DownloadManagerPro.getInstance().getPausedCount();
                // The service stops only when no downloading, paused or completed entries remain.
                int completed = DownloadManagerPro.getInstance().getCompletedCount();
                if(downloading == 0 && paused == 0 && completed == 0) {
                    stopSelf();
                } else {
                    refreshNotification();
                }

            }

        }

        if (action.equals(AppConstants.ACTION_PAUSE_DOWNLOAD_ALL)) {
            // allPaused is set after the call, so the rebuilt notification shows the pausing label
            // with the downloading count until the threads report their pause.
            DownloadManagerPro.getInstance().pauseDownloadAll();
            AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                    AnalyticsUtils.ACTION_PAUSE_ALL_FROM_NOTIFICATION);
            allPaused = true;
            refreshNotification();
        }

        // The exit button is only added when nothing is downloading; stopSelf leads to onDestroy,
        // which unregisters the listener.
        if (action.equals(AppConstants.ACTION_EXIT_DOWNLOAD_SERVICE)) {
            stopSelf();
        }

        if (action.equals(AppConstants.ACTION_START_DOWNLOAD_ALL)) {
            // allPaused is not reset here; buildNotification resets it when the downloading count
            // drops to 0.
            DownloadManagerPro.getInstance().startDownloadAll();
            AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                    AnalyticsUtils.ACTION_START_ALL_FROM_NOTIFICATION);
            refreshNotification();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Synchronized on the service like the listener callbacks, so replacing notificationBuilder
     * cannot interleave with a progress update from a download thread.
     */
    private synchronized void startForegroundDownload() {
        // The same id is used here and in every notify call, so updates replace the foreground
        // notification instead of adding new ones.
        startForeground(AppConstants.NOTIFICATION_ID_DOWNLOAD_SERVICE, buildNotification());
        isForeground = true;
    }

    /**
     * The fresh builder has no progress bar, so the bar disappears until the next
     * onDownloadProcess call sets one again.
     */
    private synchronized void refreshNotification() {
        notificationManager.notify(AppConstants.NOTIFICATION_ID_DOWNLOAD_SERVICE, buildNotification());
    }

    /**
     * Derives the icon, text and buttons from the three counts. For example, with 2 downloading, 1
     * paused, 3 completed and allPaused false, it shows the download icon, a pause-all button and
     * a start-all button, and the text lists 2, 1 and 3 in that order.
     */
    private Notification buildNotification() {
        Intent openDownloadActivity = new Intent(this, DownloadActivity.class);
        openDownloadActivity.setAction(AppConstants.ACTION_START_DOWNLOADS_ACTIVITY_FROM_SERVICE);
        // The activity uses request code 2; the three service intents share code 0 but differ by
        // action, so each one gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, openDownloadActivity, 0);

        //pause download action
        Intent pauseAllIntent = new Intent(this, DownloadService.class);
        pauseAllIntent.setAction(AppConstants.ACTION_PAUSE_DOWNLOAD_ALL);
        PendingIntent pauseAllPendingIntent = PendingIntent.getService(this, 0, pauseAllIntent, 0);

        //start download action
        Intent startAllIntent = new Intent(this, DownloadService.class);
        startAllIntent.setAction(AppConstants.ACTION_START_DOWNLOAD_ALL);
        PendingIntent startDownloadPendingIntent = PendingIntent.getService(this, 0, startAllIntent, 0);

        Intent exitServiceIntent = new Intent(this, DownloadService.class);
        exitServiceIntent.setAction(AppConstants.ACTION_EXIT_DOWNLOAD_SERVICE);
        PendingIntent exitServicePendingIntent = PendingIntent.getService(this, 0, exitServiceIntent, 0);

        int downloading = DownloadManagerPro.getInstance().getDownloadingCount();
        int paused = DownloadManagerPro.getInstance().getPausedCount();
        int completed = DownloadManagerPro.getInstance().getCompletedCount();

        // Reassigning the field here is what makes later progress updates build on this
        // notification's text and actions.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.download_notification_title))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        StringBuilder contentTextBuilder = new StringBuilder();
        // The first button depends on the state: pausing placeholder, pause, or exit when idle.
        if (downloading > 0) {
            if (allPaused) {
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                contentTextBuilder.append(getString(R.string.notification_content_text_pausing))
                        .append(String.valueOf(downloading)).append("  ");
                // This action has no PendingIntent, so it only shows the state while the threads
                // pause.
                notificationBuilder.addAction(new NotificationCompat.Action(0, "Pausing...", null));
            } else {
                // The singular label is used only when exactly one task is downloading.
                String pauseButtonTitle = getString(downloading == 1 ? R.string.btn_title_pause : R.string.btn_title_pause_all);
                notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_download_pause_24dp, pauseButtonTitle, pauseAllPendingIntent));

                contentTextBuilder.append(getString(R.string.notification_content_text_downloading))
                        .append(String.valueOf(downloading)).append("  ");
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            }
        } else {
            // Clears the pausing state once no task is downloading, so the start button can appear
            // again on this and later builds.
            if (allPaused) allPaused = false;
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_dismiss, getString(R.string.btn_title_exit), exitServicePendingIntent));
        }

        // The start button is hidden while pausing, since allPaused is still true in that window.
        if (paused > 0) {
            contentTextBuilder.append(getString(R.string.notification_content_text_paused))
                    .append(String.valueOf(paused)).append("  ");
            if (!allPaused) {
                // The singular label is used only for one paused task with nothing downloading;
                // for example, 1 paused with 1 downloading shows the start-all label.
                String startButtonTitle = getString((paused == 1 && downloading == 0) ? R.string.btn_title_start : R.string.btn_title_start_all);
                notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_download_start_24dp, startButtonTitle, startDownloadPendingIntent));
            }
        }

        // The completed count is appended last, with no trailing spaces.
        if (completed > 0) {
            contentTextBuilder.append(getString(R.string.notification_content_text_completed))
                    .append(String.valueOf(completed));
        }

        notificationBuilder.setContentText(contentTextBuilder.toString());

        return notificationBuilder.build();
    }

    /**
     * Unregisters first, so the manager stops calling into a destroyed service.
     */
    @Override
    public void onDestroy() {
        DownloadManagerPro.getInstance().unregisterServiceListener(this);
        super.onDestroy();
    }

    /**
     * Adding a task needs no notification change; the count refresh happens when it starts.
     */
    @Override
    public void OnNewDownloadAdded(int downloadId) {

    }

    /**
     * Adding the id here lets the combined percent include this task; the refresh updates the
     * counts and buttons.
     */
    @Override
    public synchronized void OnDownloadStarted(int downloadId) {
        downloadItems.addDownloadItem(downloadId);
        refreshNotification();
    }

    /**
     * The paused task leaves the active set, so later progress is combined without it.
     */
    @Override
    public synchronized void OnDownloadPaused(int downloadId) {
        downloadItems.removeDownloadItem(downloadId);
        refreshNotification();
    }

    @Override
    public synchronized void onDownloadProcess(int downloadId, double percent, long downloadedLength, long fileSize) {
        // A percent of -1 is skipped, leaving the bar unchanged. A service started to resume a task
        // builds its notification after the threads start, so the builder can still be null. The
        // download threads call at once: the builder and the items are used under the lock.
        if (percent != -1 && notificationBuilder != null) {
            // With one active item the reported percent is used as is. Otherwise downloadItems
            // merges this item's downloaded length and size into one total. The cast truncates, so
            // 42.9 shows as 42.
            if (downloadItems.size() == 1) {
                notificationBuilder.setProgress(100, (int) percent, false);
            } else {
                notificationBuilder.setProgress(100, downloadItems.getTotalPercent(downloadId, downloadedLength, fileSize), false);
            }
            notificationManager.notify(AppConstants.NOTIFICATION_ID_DOWNLOAD_SERVICE, notificationBuilder.build());
        }
    }

    /**
     * Only when the last active item finishes is the bar switched to indeterminate; the counts are
     * not rebuilt here.
     */
    @Override
    public synchronized void OnDownloadFinished(int downloadId) {
        downloadItems.removeDownloadItem(downloadId);
        if (downloadItems.size() == 0) {
            if (notificationBuilder != null) {
                notificationBuilder.setProgress(100, 100, true);
                notificationManager.notify(AppConstants.NOTIFICATION_ID_DOWNLOAD_SERVICE, notificationBuilder.build());
            }
        }
    }

    @Override
    public void OnDownloadRebuildStart(int downloadId) {

    }


    @Override
    public void OnDownloadRebuildFinished(int downloadId) {

    }

    /**
     * Not synchronized itself, but refreshNotification is. The rebuild replaces any progress bar
     * with the updated completed count.
     */
    @Override
    public void OnDownloadCompleted(int downloadId) {
        refreshNotification();
        Utils.showToastFromBackground(this, R.string.toast_download_completed);
        AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_STATUS,
                AnalyticsUtils.STATUS_DOWNLOAD_COMPLETED);
    }

    /**
     * Only a toast; the item stays in downloadItems and the notification is unchanged.
     */
    @Override
    public void connectionLost(int downloadId) {
        Utils.showToastFromBackground(this, R.string.toast_connection_timeout);
    }

    @Override
    public synchronized void OnError(int downloadId, int errorCode) {
        // ERROR_LINK_BROKEN and ERROR_UNHANDLED_HTTP_RESPONSE_CODE give the same toast and
        // analytics label. Other codes give no toast but still fall through to the cleanup below.
        switch (errorCode) {
            case DownloadConstants.ERROR_IO_GENERAL:
                Utils.showToastFromBackground(this, R.string.toast_connection_timeout);
                AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_STATUS,
                        AnalyticsUtils.STATUS_CONNECTION_TIMEOUT);
                break;
            case DownloadConstants.ERROR_LINK_BROKEN:
                Utils.showToastFromBackground(this, R.string.toast_url_outdated);
                AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_STATUS,
                        AnalyticsUtils.STATUS_LINK_OUTDATED);
                break;
            case DownloadConstants.ERROR_UNHANDLED_HTTP_RESPONSE_CODE:
                Utils.showToastFromBackground(this, R.string.toast_url_outdated);
                AnalyticsUtils.sendBackground(this, AnalyticsUtils.CATEGORY_DOWNLOAD_STATUS,
                        AnalyticsUtils.STATUS_LINK_OUTDATED);
                break;
            default:
                break;
        }

        // Runs for every error code, including the default case, so a failed task stops counting
        // toward the combined progress.
        downloadItems.removeDownloadItem(downloadId);
        refreshNotification();
    }

    @Override
    public void onDownloadTaskDeleted(int downloadId) {

    }

    /**
     * A toast only; no download state changes here.
     */
    @Override
    public void noNetworkConnection() {
        Utils.showToastFromBackground(this, R.string.toast_no_network_connection);
    }

    /**
     * The system-alert window type lets the dialogs appear from a service context, which has no
     * activity window. Utils.buildAlertDialog receives it for every dialog here.
     */
    private final int dialogType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    /**
     * Shown once per URL; the child dialogs dismiss it and show it again, so it must stay built
     * while they are open.
     */
    private AlertDialog confirmDialog;
    /**
     * Shared by the rename and new-folder dialogs; their text watchers read it to reach the OK
     * button.
     */
    private AlertDialog editDialog;
    private AlertDialog directoryDialog;
    private CheckBox rememberCheckBox;
    private LinearLayout checkboxLayout;
    /**
     * Starts as the name from the intent and is replaced by the rename dialog. The start button
     * reads it, and the rename check compares extensions against it.
     */
    private String fileName;
    private String newFolderName;
    /**
     * Starts from the saved preference or the default, and changes when the folder picker returns
     * a different path.
     */
    private String saveDirectory;
    private TextView fileNameView;
    private TextView savePathView;

    /**
     * Opens the new-folder dialog in place of the folder picker and shows the picker again once
     * the new dialog closes.
     */
    private final DirectorySelector.Callbacks folderCallbacks =
            new DirectorySelector.Callbacks() {

                @Override
                public void onNewDirButtonClicked() {
                    // The picker is hidden first; the dismiss listener below brings it back after
                    // OK, cancel or back.
                    if(directoryDialog!=null)directoryDialog.dismiss();
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(DownloadService.this, R.style.DialogTheme);
                    } else {
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(DownloadService.this, R.style.DialogTheme));
                    }
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View view = inflater.inflate(R.layout.edit_text_layout,null);
                    final TextView ruler = (TextView) view.findViewById(R.id.tv_file_name_ruler);
                    ruler.setText(R.string.dialog_folder_name_ruler);
                    TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
                    tvMessage.setText(R.string.create_folder_msg);

                    final EditText text = (EditText) view.findViewById(R.id.edit_value);
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (editDialog != null) {
                                Button button = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                // The OK button is enabled only when Utils.isValidName returns
                                // true for the typed text, and the hint text is switched with it.
                                if (Utils.isValidName(s.toString())) {
                                    button.setEnabled(true);
                                    ruler.setText(R.string.dialog_name_accepted);
                                } else {
                                    button.setEnabled(false);
                                    ruler.setText(R.string.dialog_folder_name_ruler);
                                }
                            }
                        }
                    });

                    builder.setView(view)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The trimmed name goes to createFolder, while validation ran
                                    // on the untrimmed text.
                                    newFolderName = text.getText().toString().trim();
                                    directorySelector.createFolder(newFolderName);
                                }
                            });
                    builder.setOnDismissListener(new AlertDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(directoryDialog!=null)directoryDialog.show();
                        }
                    });
                    // editDialog is assigned before show, so the text watcher and the focus
                    // listener find it.
                    editDialog = Utils.buildAlertDialog(DownloadService.this, builder, dialogType);
                    text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                editDialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    // OK starts disabled because the field is empty. This runs after show, since
                    // AlertDialog.getButton returns null before the dialog is created.
                    if (editDialog != null) {
                        editDialog.show();
                        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            };

    /**
     * Opens at the external storage root and uses the service as its context for views and
     * dialogs.
     */
    private final DirectorySelector directorySelector =
            new DirectorySelector(folderCallbacks) {
                @Override
                protected Context getContext() {
                    return DownloadService.this;
                }
                @Override protected File getInitialDirectory() {
                    return Environment.getExternalStorageDirectory();
                }
            };

    /**
     * Keeps the pending file name, folder and views in fields because the child dialogs reopen
     * confirmDialog and edit those fields. A second URL that arrives before the first is confirmed
     * overwrites them.
     */
    public void showDownloadDialog(final String downloadUrl, String rawFileName, final String mimeType, final long fileSize) {
        // The manager is initialized before a task can be started from the confirm button.
        DownloadManagerPro.getInstance().init();

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(DownloadService.this, R.style.DialogTheme);
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(DownloadService.this, R.style.DialogTheme));
        }

        this.fileName = rawFileName;
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);
        // The remembered folder is used if one was saved, otherwise the default directory.
        saveDirectory = sharedPrefs.getString(AppConstants.PREF_STORE_DIRECTORY_KEY, AppConstants.DEFAULT_SAVE_DIRECTORY);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.download_comfirm_dialog, null, false);

        TextView fileSizeView = (TextView) view.findViewById(R.id.tv_file_size);
        // Converts bytes to mebibytes; for example, 5,242,880 bytes gives 5.00. A size of 0 or
        // less hides the row.
        double fileSizeMb = ((double) fileSize / 1024) / 1024;
        checkboxLayout = (LinearLayout) view.findViewById(R.id.checkbox_layout);
        rememberCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        fileNameView = (TextView) view.findViewById(R.id.tv_file_name);
        fileNameView.setText(getResources().getString(R.string.dialog_confirm_download_file_name,this.fileName));
        if (fileSizeMb > 0) {
            fileSizeView.setText("Size: " + String.format(AppConstants.DEFAULT_LOCALE, "%.2f", fileSizeMb) + " Mb");
        } else {
            fileSizeView.setVisibility(View.GONE);
        }

        savePathView = (TextView) view.findViewById(R.id.tv_save_path);
        savePathView.setText(getResources().getString(R.string.dialog_confirm_download_file_path,saveDirectory));
        ImageView pickDirectoryButton = (ImageView) view.findViewById(R.id.pick_directory);
        pickDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both picker buttons show the confirm dialog again.
                confirmDialog.dismiss();
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(DownloadService.this, R.style.DialogTheme);
                } else {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(DownloadService.this, R.style.DialogTheme));
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(directorySelector.getViewResId(), null);

                directorySelector.initViews(view);
                // The picker opens on the folder currently chosen.
                if (!TextUtils.isEmpty(saveDirectory)) {
                    directorySelector.setSelectedDir(saveDirectory);
                }

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Only a different path updates the label and shows the remember
                                // option; choosing the same folder leaves both as they were.
                                if (!directorySelector.getSelectedDir().getAbsolutePath().equals(saveDirectory)) {
                                    saveDirectory = directorySelector.getSelectedDir().getAbsolutePath();
                                    savePathView.setText(getResources().getString(R.string.dialog_confirm_download_file_path,saveDirectory));
                                    checkboxLayout.setVisibility(View.VISIBLE);
                                }
                                confirmDialog.show();
                            }
                        }
                );
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.show();
                    }
                });

                builder.setView(view);
                directoryDialog = Utils.buildAlertDialog(DownloadService.this, builder, dialogType);
                directoryDialog.show();
            }
        });

        ImageView editButton = (ImageView) view.findViewById(R.id.rename_file);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(DownloadService.this, R.style.DialogTheme);
                } else {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(DownloadService.this, R.style.DialogTheme));
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.edit_text_layout, null);
                final TextView ruler = (TextView) view.findViewById(R.id.tv_file_name_ruler);
                ruler.setText(R.string.dialog_file_name_ruler);
                TextView message = (TextView) view.findViewById(R.id.tv_message);
                message.setText(R.string.dialog_rename_file);
                final EditText text = (EditText) view.findViewById(R.id.edit_value);
                // Preselects the stem so typing keeps the extension; for example, "video.mp4"
                // selects "video". A name without a dot is fully selected.
                text.setText(fileName);
                int dotIndex = fileName.lastIndexOf(".");
                if(dotIndex>=0){
                    text.setSelection(0,dotIndex);
                }else {
                    text.selectAll();
                }

                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (editDialog != null) {
                            Button button = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            String name = s.toString();
                            // The name is accepted only when its stem passes Utils.isValidName
                            // and its extension equals the original's. For example, renaming
                            // "a.mp4" to "b.mkv" keeps OK disabled.
                            if (Utils.isValidName(Utils.getFileNameExceptExtension(name))
                                    && Utils.getFileExtension(name).equals(Utils.getFileExtension(fileName))
                                    ) {
                                button.setEnabled(true);
                                ruler.setText(R.string.dialog_name_accepted);
                            } else {
                                button.setEnabled(false);
                                ruler.setText(R.string.dialog_file_name_ruler);
                            }
                        }
                    }
                });
                // Both buttons dismiss, and the dismiss listener below then reopens the confirm
                // dialog.
                builder.setView(view)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The name is trimmed after validation, so surrounding spaces
                                // never reach the download.
                                fileName = text.getText().toString().trim();
                                fileNameView.setText(getString(R.string.dialog_confirm_download_file_name,fileName));
                            }
                        });
                builder.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        confirmDialog.show();
                    }
                });

                editDialog = Utils.buildAlertDialog(DownloadService.this, builder, dialogType);
                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            editDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                // Unlike the new-folder dialog, OK starts enabled because the field already holds
                // a name that matches the original.
                editDialog.show();
            }
        });

        builder.setView(view);

        builder.setTitle(R.string.dialog_confirm_download_title)
                .setPositiveButton(R.string.dialog_start_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen folder is saved only when the box is ticked; apply writes it
                        // asynchronously.
                        if (rememberCheckBox.isChecked()) {
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            prefsEditor.putString(AppConstants.PREF_STORE_DIRECTORY_KEY, saveDirectory);
                            prefsEditor.apply();
                        }

                        // Reads fileName and saveDirectory as the child dialogs left them, then
                        // moves the service to the foreground.
                        DownloadManagerPro.getInstance().startDownload(fileName, downloadUrl, mimeType, saveDirectory, fileSize);
                        startForegroundDownload();
                        Utils.showToastFromBackground(DownloadService.this, R.string.toast_preparing_download);
                    }
                }).setNeutralButton(android.R.string.cancel, null);

        // Built from the service context with the system-alert type, like the child dialogs.
        confirmDialog = Utils.buildAlertDialog(this, builder, dialogType);
        confirmDialog.show();
    }
}
