package com.garnevan.browser2.download;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garnevan.browser2.R;
import com.garnevan.browser2.download.core.DownloadManagerPro;
import com.garnevan.browser2.download.database.DownloadDbTracker;
import com.garnevan.browser2.download.listener.DownloadManagerListener;

import java.util.ArrayList;

/**
 * The downloads screen: the tasks that pass the type, time and state filters, kept live through
 * the download manager's listener while the screen is shown, and a selection mode to delete them.
 */
public class DownloadActivity extends Activity implements DownloadAdapter.SelectionListener,
        DownloadManagerListener {
    private DownloadAdapter adapter;
    private RecyclerView downloadList;
    private Spinner typeFilter;
    private Spinner timeFilter;
    private Spinner stateFilter;
    private DownloadDbTracker dbTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setTitle(R.string.menu_downloads);
        dbTracker = new DownloadDbTracker(this);

        adapter = new DownloadAdapter(this);
        downloadList = (RecyclerView) findViewById(R.id.download_list);
        downloadList.setLayoutManager(new LinearLayoutManager(this));
        downloadList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        downloadList.setAdapter(adapter);

        typeFilter = initFilter(R.id.filter_type, R.array.download_filter_type);
        timeFilter = initFilter(R.id.filter_time, R.array.download_filter_time);
        stateFilter = initFilter(R.id.filter_state, R.array.download_filter_state);
    }

    private Spinner initFilter(int viewId, int optionsId) {
        Spinner spinner = (Spinner) findViewById(viewId);
        spinner.setAdapter(ArrayAdapter.createFromResource(this, optionsId,
                android.R.layout.simple_spinner_dropdown_item));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    // Each filter's position is the value getTasksWithFilter takes for it
    private void loadItems() {
        ArrayList<DownloadItem> items = new ArrayList<>();
        for (Task task : DownloadUtils.cursorToTasks(dbTracker.getTasksWithFilter(
                typeFilter.getSelectedItemPosition(), timeFilter.getSelectedItemPosition(),
                stateFilter.getSelectedItemPosition()))) {
            items.add(new DownloadItem(task, dbTracker.getChunksFromTaskId(task.getId())));
        }
        adapter.setItems(items);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tasks may have changed while the screen was away
        loadItems();
        DownloadManagerPro.getInstance().registerActivityListener(this);
    }

    @Override
    protected void onPause() {
        DownloadManagerPro.getInstance().unregisterActivityListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dbTracker.close();
        super.onDestroy();
    }

    @Override
    public void changeModeFromActivity() {
        adapter.notifyDataSetChanged();
        changeActionBar();
    }

    @Override
    public void changeActionBar() {
        if (adapter.selectionMode) {
            setTitle(getString(R.string.title_selected, adapter.getSelectedCount()));
        } else {
            setTitle(R.string.menu_downloads);
        }
        invalidateOptionsMenu();
    }

    private void leaveSelectionMode() {
        adapter.selectionMode = false;
        for (DownloadItem item : adapter.getItems()) {
            item.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        changeActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        menu.findItem(R.id.action_delete).setVisible(adapter.selectionMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The service deletes each task with its file; onDownloadTaskDeleted takes its row away.
            for (DownloadItem selected : adapter.getSelectedItems()) {
                DownloadUtils.removeDownload(this, selected.getTaskId(), true);
            }
            leaveSelectionMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (adapter.selectionMode) {
            leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    // Listener calls come from the download threads; rows change on the main thread
    private void refreshItem(final int taskId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadItem item = adapter.getItemByTaskId(taskId);
                if (item != null) {
                    item.copyFrom(DownloadManagerPro.getInstance().getDownloadItemFromTaskId(taskId));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void OnNewDownloadAdded(int downloadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });
    }

    @Override
    public void OnDownloadStarted(int downloadId) {
        refreshItem(downloadId);
    }

    @Override
    public void OnDownloadPaused(int downloadId) {
        refreshItem(downloadId);
    }

    @Override
    public void onDownloadProcess(final int downloadId, final double percent, final long downloadedLength, final long fileSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder)
                        downloadList.findViewHolderForAdapterPosition(adapter.getPositionByTaskId(downloadId));
                if (holder != null) {
                    holder.updateProgress(percent, downloadedLength, fileSize);
                }
            }
        });
    }

    @Override
    public void OnDownloadFinished(int downloadId) {
        refreshItem(downloadId);
    }

    @Override
    public void OnDownloadRebuildStart(int downloadId) {
    }

    @Override
    public void OnDownloadRebuildFinished(int downloadId) {
    }

    @Override
    public void OnDownloadCompleted(int downloadId) {
        refreshItem(downloadId);
    }

    @Override
    public void connectionLost(int downloadId) {
    }

    @Override
    public void OnError(int downloadId, int errorCode) {
        refreshItem(downloadId);
    }

    @Override
    public void onDownloadTaskDeleted(final int downloadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadItem item = adapter.getItemByTaskId(downloadId);
                if (item != null) {
                    adapter.getItems().remove(item);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void noNetworkConnection() {
    }
}
