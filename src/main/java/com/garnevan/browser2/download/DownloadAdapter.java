/*
 * Feeds a RecyclerView with one row per download, showing the file name, a status line, a progress
 * bar, a control button and a selection checkbox. setItems supplies the list, and each bind
 * rebuilds a recycled row from its item's state. The control button pauses or starts a transfer,
 * or serves as a file-type icon or Glide thumbnail once the download is complete. A long press
 * turns on the shared selectionMode flag. After that, taps toggle checkboxes, which set the items'
 * selected flags and call back into the context. The context must implement SelectionListener,
 * because it is cast to that interface on a long press and on every checkbox change.
 */
package com.garnevan.browser2.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.constant.DownloadConstants;
import com.garnevan.browser2.utils.AnalyticsUtils;
import com.garnevan.browser2.utils.Utils;

import java.io.File;
import java.util.ArrayList;

class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
    /**
     * Holds the caller's list by reference, because setItems assigns it as given and getItems
     * hands the same object back.
     */
    private ArrayList<DownloadItem> items;
    /**
     * Inflates rows, reads preferences, starts Glide loads and activities, and is cast to
     * SelectionListener, so a context that does not implement that interface throws
     * ClassCastException on a long press or checkbox change.
     */
    private Context context;

    /**
     * The host gets changeModeFromActivity once when a long press starts selection mode, and
     * changeActionBar on every checkbox change.
     */
    interface SelectionListener {
        void changeModeFromActivity();
        void changeActionBar();
    }

    /**
     * Within this class it is set to true only by a long press and is never set back to false
     * after the constructor. Checkbox visibility reads it only at bind time, so rows change only
     * after they are bound again.
     */
    boolean selectionMode;

    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Starting with an empty list lets getItemCount return 0 before setItems is called.
     */
    DownloadAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        selectionMode = false;
    }

    /**
     * Looks up the row's child views once from the download_items layout, so binding does not
     * search the view tree again.
     */
    class DownloadViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView playFakeIcon;
        TextView nameText;
        TextView speedSizeText;
        ProgressBar determinateProgress;
        ProgressBar thumbnailProgress;
        LinearLayout itemLayout;
        ImageView controlButton;
        CheckBox checkBox;

        DownloadViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            playFakeIcon = (ImageView) itemView.findViewById(R.id.img_play_fake);
            nameText = (TextView) itemView.findViewById(R.id.download_name_tv);
            speedSizeText = (TextView) itemView.findViewById(R.id.speed_size_tv);
            determinateProgress = (ProgressBar) itemView.findViewById(R.id.determinate_progress_bar);
            thumbnailProgress = (ProgressBar) itemView.findViewById(R.id.load_thumbnail_progress);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            controlButton = (ImageView) itemView.findViewById(R.id.iv_download_control);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        /**
         * A percent of -1 marks an unknown total. Downloaded 5242880 bytes gives 5242880 / 1048576
         * = 5.00, shown as "5.00Mb / Unknown". Otherwise percent 42.7, downloaded 3145728 and size
         * 7340032 give "42% | 3.00/7.00 Mb", with the percent truncated by the int cast.
         */
        void updateProgress(double percent, long downloadedLength, long size) {
            String status;
            if (percent == -1) {
                determinateProgress.setVisibility(View.GONE);
                // 1048576 is 1024 × 1024 bytes per megabyte, and the float division keeps the two
                // decimals that the format prints.
                status = (String.format(AppConstants.DEFAULT_LOCALE, "%.2f", downloadedLength / 1048576f) + "Mb / Unknown");
            } else {
                determinateProgress.setProgress((int) percent);
                status = (int) percent + "% | " +
                        String.format(AppConstants.DEFAULT_LOCALE, "%.2f", downloadedLength/1048576f) +"/"+
                        String.format(AppConstants.DEFAULT_LOCALE, "%.2f", size/1048576f) + " Mb";
            }
            speedSizeText.setText(status);
        }
    }

    /**
     * Replaces the whole list and rebinds every visible row, because notifyDataSetChanged reports
     * no finer change.
     */
    void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Scans every item on each call. An empty list gives 0.
     */
    int getSelectedCount() {
        int selected = 0;
        for (DownloadItem item : items) {
            if (item.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    /**
     * Returns a new list holding the same item objects in adapter order, or an empty list rather
     * than null when nothing is selected.
     */
    ArrayList<DownloadItem> getSelectedItems() {
        ArrayList<DownloadItem> selectedItems = new ArrayList<>();
        for (DownloadItem  item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public DownloadViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
       // Passing parent without attaching gives the row its layout params, and RecyclerView
       // attaches the row itself.
       View itemView = LayoutInflater.from(context).inflate(R.layout.download_items, parent, false);
        return new DownloadViewHolder(itemView);
    }

    /**
     * Holders are recycled, so every view property that any state changes is first reset to a
     * default. Then one state branch overrides the defaults. The generic listeners are set before
     * that branch, because the DOWNLOADING, PAUSED and INIT branches remove the row click listener
     * again.
     */
    public void bindItemViewHolder(final DownloadViewHolder holder, int position) {
        final DownloadItem item = items.get(position);
        final int state = item.getState();

        // Outside selection mode, a tap opens the file and logs an analytics event. In selection
        // mode, the tap flips the checkbox, and its change listener below updates the item and the
        // action bar.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectionMode) {
                    openFile(item);
                    AnalyticsUtils.sendBackground(context, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                            AnalyticsUtils.ACTION_CLICK_OPEN_FILE);
                } else {
                    holder.checkBox.setChecked(!item.isSelected());
                }
            }
        });

        // Consumes the press only when it starts selection mode. The item is marked selected, but
        // its checkbox shows this only after the row is bound again. In selection mode it returns
        // false, so the event is not consumed.
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    item.setSelected(true);
                    ((SelectionListener) context).changeModeFromActivity();
                    return true;
                }
                return false;
            }
        });

        holder.nameText.setText(item.getFileName());
        // The size line is hidden for INIT and DOWNLOAD_FINISHED but keeps its space (INVISIBLE), so
        // the row height stays stable.
        holder.speedSizeText.setVisibility(state == DownloadConstants.DOWNLOAD_FINISHED || state == DownloadConstants.INIT ? View.INVISIBLE : View.VISIBLE);
        // INIT and DOWNLOAD_FINISHED get an empty string here, which matches their invisible
        // status line.
        holder.speedSizeText.setText(getStatusText(item));
        // The bar is hidden when finished (END), failed (ERROR_INVALID_URL), or when the total size
        // is 0, because no percentage exists then.
        holder.determinateProgress.setVisibility(state == DownloadConstants.END || state == DownloadConstants.ERROR_INVALID_URL || item.getSize() == 0 ? View.GONE : View.VISIBLE);
        // Downloads that cannot resume, and DOWNLOAD_FINISHED, show an indeterminate bar, because
        // their progress cannot be measured as a fraction.
        holder.determinateProgress.setIndeterminate(!item.isResumeAble() || state == DownloadConstants.DOWNLOAD_FINISHED);
        // The progress is set even when the bar is hidden or indeterminate, so a later visibility
        // change shows a current value.
        holder.determinateProgress.setProgress((int) item.getPercent());
        // Every state other than DOWNLOADING and STARTING gets the start icon. The
        // ERROR_INVALID_URL and END branches below may replace it.
        holder.controlButton.setImageResource(state == DownloadConstants.DOWNLOADING || state == DownloadConstants.STARTING ? R.drawable.ic_download_pause : R.drawable.ic_download_start);
        // Only a successful video thumbnail load turns the play overlay back on.
        holder.playFakeIcon.setVisibility(View.GONE);
        // A holder bound before may still carry another row's control listener or thumbnail
        // spinner; only the states below set them again.
        holder.controlButton.setOnClickListener(null);
        // Undoes the thumbnail branch, which hides the button while its image loads.
        holder.controlButton.setVisibility(View.VISIBLE);
        holder.thumbnailProgress.setVisibility(View.GONE);

        holder.checkBox.setVisibility(selectionMode? View.VISIBLE : View.GONE);
        // Removing the old listener first keeps setChecked from firing the listener a recycled
        // holder kept from another row, which would change that other item's selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                ((SelectionListener) context).changeActionBar();
            }
        });

        // While the transfer is running, the button sends a pause request and marks the row as
        // pausing at once. "42% | 3.00/7.00 Mb | Downloading" becomes "42% | 3.00/7.00 Mb |
        // Downloading| Pausing" until the row is bound again.
        if (state == DownloadConstants.DOWNLOADING) {
            holder.rootView.setOnClickListener(null);
            holder.controlButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DownloadUtils.pauseDownload(context, item.getTaskId());
                    holder.controlButton.setImageResource(R.drawable.ic_download_pause_grey);
                    String status = holder.speedSizeText.getText().toString() + "| Pausing";
                    holder.speedSizeText.setText(status);
                    AnalyticsUtils.sendBackground(context, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                            AnalyticsUtils.ACTION_PAUSE_DOWNLOAD);
                }
            });
        } else if (state == DownloadConstants.PAUSED || state == DownloadConstants.INIT) {
            // Tapping a PAUSED or INIT row itself does nothing, and only its button acts, by
            // starting or resuming the task.
            holder.rootView.setOnClickListener(null);
            holder.controlButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DownloadUtils.startDownload(context, item.getTaskId());
                    holder.controlButton.setImageResource(R.drawable.ic_download_start_grey);
                    String status = holder.speedSizeText.getText().toString();
                    // Cuts the text at "Paused" before adding "Starting", so "10% | 1.00/10.00 Mb
                    // | Paused…" becomes "10% | 1.00/10.00 Mb | Starting". An INIT row's text is
                    // empty, so indexOf gives -1 and the text becomes just "Starting", on a line
                    // that stays invisible.
                    int paused = status.indexOf("Paused");
                    if (paused > 0) {
                        status = status.substring(0, paused);
                    }
                    status += "Starting";
                    holder.speedSizeText.setText(status);
                    AnalyticsUtils.sendBackground(context, AnalyticsUtils.CATEGORY_DOWNLOAD_CONTROL,
                            AnalyticsUtils.ACTION_RESUME_DOWNLOAD);
                }
            });
        } else if (state == DownloadConstants.ERROR_INVALID_URL) {
            // The row keeps its tap listener, but openFile ignores this state.
            holder.controlButton.setImageResource(R.drawable.ic_download_error);
            holder.controlButton.setOnClickListener(null);
        } else if (state == DownloadConstants.END) {
            // In a completed row, the button only shows a file icon or thumbnail, so it is made
            // non-clickable.
            holder.controlButton.setClickable(false);
            final File file = new File(item.getSaveAddress());
            final String mimeType = item.getMimeType();
            if (!file.exists()) {
                // A completed download whose file no longer exists is removed through
                // DownloadUtils. In this bind the button keeps the start icon set above.
                DownloadUtils.removeDownload(context, item.getTaskId(), false);
            } else {
                // Calling equals on the constant picks the icon by exact MIME type match and does
                // not dereference mimeType.
                if (AppConstants.MIME_TYPE_TEXT_HTML.equals(mimeType)) {
                    holder.controlButton.setImageResource(R.drawable.ic_htmls_file_thum);
                } else if (AppConstants.MIME_TYPE_APK.equals(mimeType)) {
                    holder.controlButton.setImageResource(R.drawable.ic_apk_file_thum);
                } else if (AppConstants.MIME_TYPE_AUDIO.equals(mimeType)) {
                    holder.controlButton.setImageResource(R.drawable.ic_audio_file_thum);
                } else if (AppConstants.MIME_TYPE_IMAGE.equals(mimeType)
                        || AppConstants.MIME_TYPE_VIDEO.equals(mimeType)) {
                    // When the preference has never been written, thumbnails are shown.
                    boolean showThumbnail = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppConstants.PREF_SHOW_DOWNLOADED_VIDEO_THUMBNAIL, true);
                    if (showThumbnail) {
                        holder.thumbnailProgress.setVisibility(View.VISIBLE);
                        // The spinner takes the button's place until Glide reports that the image
                        // is ready.
                        holder.controlButton.setVisibility(View.INVISIBLE);
                        // Glide decodes the file itself into the control button. If the load
                        // fails, the download entry is removed. Returning false from both
                        // callbacks leaves Glide's normal handling of the target in place.
                        Glide.with(context)
                                .load(file)
                                .listener(new RequestListener<File, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, File file, Target<GlideDrawable> target, boolean isFirstResource) {
                                        DownloadUtils.removeDownload(context, item.getTaskId(), false);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, File file, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        holder.thumbnailProgress.setVisibility(View.GONE);
                                        holder.controlButton.setVisibility(View.VISIBLE);
                                        // The play overlay sits on video thumbnails only.
                                        if (AppConstants.MIME_TYPE_VIDEO.equals(mimeType)) {
                                            holder.playFakeIcon.setVisibility(View.VISIBLE);
                                        }
                                        return false;
                                    }
                                })
                                .into(holder.controlButton);
                    } else {
                        // With thumbnails turned off, video and image files fall back to fixed
                        // icons.
                        holder.controlButton.setImageResource(AppConstants.MIME_TYPE_VIDEO.equals(mimeType)
                                ? R.drawable.ic_video_file_thum : R.drawable.ic_image_file_thum);
                    }
                } else {
                    // Any other MIME type, including one that matches no constant, gets the
                    // generic file icon.
                    holder.controlButton.setImageResource(R.drawable.ic_default_file_thumbnail);
                }
            }
        }
    }

    /**
     * Returns the live list, so callers that change it must notify the adapter themselves.
     */
    ArrayList<DownloadItem> getItems() {
        return items;
    }

    /**
     * Linear scan that returns the index of the first matching task, or -1 when none matches.
     */
    int getPositionByTaskId(int taskId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTaskId() == taskId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as getPositionByTaskId, but it returns the item itself, or null when no task
     * matches.
     */
    DownloadItem getItemByTaskId(int taskId) {
        for (DownloadItem item : items) {
            if (item.getTaskId() == taskId) {
                return item;
            }
        }
        return null;
    }

    private void openFile(DownloadItem item) {
        // Only completed downloads (END) are opened; taps on other states do nothing.
        if (item.getState() == DownloadConstants.END) {
            final String saveAddress = item.getSaveAddress();
            String mimeType = item.getMimeType();
            // The URI comes from the save path, and the read-grant flag lets the receiving app
            // read it.
            Uri uri = Utils.getUriFromSaveAddress(context, saveAddress);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(context, R.string.toast_not_found_application_open_file, saveAddress);
            } catch (Exception e) {
                Utils.showToast(context, R.string.toast_can_not_open_the_file, saveAddress);
                e.printStackTrace();
            }
        }
    }

    /**
     * DOWNLOADING, PAUSED and STARTING start with a truncated percent. Percent 42.9, downloaded
     * 3145728 and size 0 give "42% | 3.00 Mb/Unknown | Downloading". END with size 7340032 gives
     * "7.00Mb | Completed" plus a day string. Any other state returns an empty string.
     */
    private String getStatusText(DownloadItem item) {
        final StringBuilder message = new StringBuilder();
        if (item.getState() == DownloadConstants.DOWNLOADING
                || item.getState() == DownloadConstants.PAUSED
                || item.getState() == DownloadConstants.STARTING) {
            message.append((int) item.getPercent()).append("% | ");
        }
        switch (item.getState()) {
            case DownloadConstants.DOWNLOADING: {
                message.append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getDownloadedLength() / 1048576f));
                if (item.getSize() > 0) {
                    message.append("/").append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getSize() / 1048576f)).append(" Mb");
                } else {
                    message.append(" Mb").append("/").append("Unknown");
                }
                message.append(" | Downloading");
                break;
            }
            case DownloadConstants.PAUSED: {
                message.append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getDownloadedLength() / 1048576f));
                if (item.getSize() > 0) {
                    message.append("/").append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getSize() / 1048576f)).append(" Mb");
                } else {
                    message.append(" Mb").append("/").append("Unknown");
                }
                // The day string follows "Paused" with no separator, and the resume handler relies
                // on cutting the text at "Paused".
                message.append(" | Paused").append(Utils.getFriendlyDayString(context, item.getTimeInMillis()));
                break;
            }
            case DownloadConstants.END: {
                message.append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getSize() / 1048576f)).append("Mb")
                        .append(" | Completed").append(Utils.getFriendlyDayString(context, item.getTimeInMillis()));
                break;
            }
            case DownloadConstants.ERROR_INVALID_URL: {
                // A red "Url is no longer valid" message marks ERROR_INVALID_URL. Appending to a
                // StringBuilder keeps only the text, not the color.
                message.append(Html.fromHtml("<font color='red'>Url is no longer valid</font>"));
                break;
            }
            case DownloadConstants.STARTING: {
                message.append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getDownloadedLength() / 1048576f));
                if (item.getSize() > 0) {
                    message.append("/").append(String.format(AppConstants.DEFAULT_LOCALE, "%.2f", item.getSize() / 1048576f)).append(" Mb");
                } else {
                    message.append(" Mb").append("/").append("Unknown");
                }
                message.append(" | Starting");
                break;
            }
            default:
                break;
        }
        return message.toString();
    }
}
