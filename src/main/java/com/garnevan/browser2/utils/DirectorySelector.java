/*
 * Lets the user walk the file system one folder at a time and pick one. initViews wires up a path
 * label, a list of sub folders, an up button and a new-folder button, then opens the subclass's
 * initial directory. Every navigation goes through openDir, which replaces selectedDir, the label
 * and the list in one step. Creating a folder takes two steps: the button only notifies the
 * Callbacks, and the caller later passes the chosen name to createFolder.
 */
package com.garnevan.browser2.utils;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevan.browser2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A folder browser over the real file system: the selected folder's path, its sub folders to
 * open, an up button and a new-folder button that is handed to the Callbacks.
 */
public abstract class DirectorySelector {
    private Callbacks callbacks;
    private File selectedDir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept parallel to the adapter's rows, so a clicked position indexes straight into it; only
     * openDir changes it.
     */
    private final ArrayList<File> folders = new ArrayList<>();

    public DirectorySelector(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    protected abstract Context getContext();

    protected abstract File getInitialDirectory();

    public int getViewResId() {
        return R.layout.directory_selector;
    }

    public void initViews(View view) {
        pathView = (TextView) view.findViewById(R.id.tv_selected_dir);
        ListView listView = (ListView) view.findViewById(R.id.dir_list);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDir(folders.get(position));
            }
        });
        view.findViewById(R.id.btn_dir_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root has no parent, so up stays there.
                if (selectedDir.getParentFile() != null) {
                    openDir(selectedDir.getParentFile());
                }
            }
        });
        view.findViewById(R.id.btn_new_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onNewDirButtonClicked();
            }
        });
        openDir(getInitialDirectory());
    }

    /**
     * Needs initViews to have run first, because openDir writes to the label and adapter that
     * initViews creates.
     */
    public void setSelectedDir(String path) {
        openDir(new File(path));
    }

    public File getSelectedDir() {
        return selectedDir;
    }

    /**
     * Makes the folder inside the selected one and opens it.
     */
    public void createFolder(String name) {
        File folder = new File(selectedDir, name);
        // mkdirs returns false when the folder already exists, so isDirectory still lets an
        // existing folder be opened; if neither holds, nothing changes. A name such as "a/b"
        // creates both levels.
        if (folder.mkdirs() || folder.isDirectory()) {
            openDir(folder);
        }
    }

    private void openDir(File dir) {
        selectedDir = dir;
        pathView.setText(dir.getAbsolutePath());
        folders.clear();
        // listFiles returns null for a non-directory or an unreadable path, and the list is then
        // left empty instead of failing. Sorting is by path string, so sub folders appear in name
        // order.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                }
            }
        }
        adapter.clear();
        for (File folder : folders) {
            adapter.add(folder.getName());
        }
    }

    public interface Callbacks {
        void onNewDirButtonClicked();
    }
}
