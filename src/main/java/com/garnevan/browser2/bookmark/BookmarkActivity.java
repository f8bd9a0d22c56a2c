package com.garnevan.browser2.bookmark;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.bookmark.database.BookmarkTracker;
import com.garnevan.browser2.utils.Utils;

/**
 * Lists the saved bookmarks; BookmarkAdapter returns a tapped one to MainActivity and removes one
 * on its close button.
 */
public class BookmarkActivity extends Activity {
    private BookmarkTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        tracker = new BookmarkTracker(this);

        Cursor cursor = tracker.queryAllBookmark();
        BookmarkAdapter adapter = new BookmarkAdapter(this, Utils.getBookMarksFromCursor(cursor), tracker);
        cursor.close();

        RecyclerView bookmarkList = (RecyclerView) findViewById(R.id.bookmark_list);
        bookmarkList.setLayoutManager(new LinearLayoutManager(this));
        bookmarkList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        tracker.close();
        super.onDestroy();
    }
}
