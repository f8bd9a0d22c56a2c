/*
 * RecyclerView adapter that shows bookmarks as rows with a title, a thumbnail and a remove button.
 * Removing a row sends an analytics event, deletes every stored row with that URL through
 * BookmarkTracker, then drops the bound object from the in-memory list and redraws. Tapping a row
 * hands the URL back to the calling activity as an OK result and finishes it. The list is the
 * caller's own object, so removals and clears here also change it.
 */
package com.garnevan.browser2.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.bookmark.database.BookmarkTracker;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.utils.AnalyticsUtils;

import java.util.ArrayList;

class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>{
    private ArrayList<Bookmark> bookmarks;
    private Activity activity;
    private BookmarkTracker tracker;

    BookmarkAdapter(Activity activity, ArrayList<Bookmark> bookmarks,
                    BookmarkTracker tracker){
        this.activity = activity;
        this.bookmarks = bookmarks;
        this.tracker = tracker;
    }

    /**
     * Caches the row's child views so each bind does not repeat the findViewById lookups.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder{
        final View itemView;
        TextView titleView;
        ImageView closeButton, thumbView;

        BookmarkViewHolder (View itemView){
            super(itemView);
            this.itemView = itemView;

            titleView = (TextView) itemView.findViewById(R.id.tab_title);
            closeButton = (ImageView) itemView.findViewById(R.id.tab_close_btn);
            thumbView = (ImageView) itemView.findViewById(R.id.tab_thumb);
        }
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.bookmark_item, parent, false);
        return new BookmarkViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BookmarkViewHolder holder, int pos){
        // pos is the row index, e.g. pos 2 shows the third bookmark of the list.
        final Bookmark bookmark = bookmarks.get(pos);
        holder.titleView.setText(bookmark.getTitle());
        holder.thumbView.setImageBitmap(bookmark.getThumbnailBitmap());

        // Listeners are set again on every bind, so a recycled holder always acts on the bookmark
        // it currently shows.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.send(activity,AnalyticsUtils.CATEGORY_BOOKMARK_REMOVE,bookmark.getUrl());
                tracker.deleteBookmark(bookmark.getUrl());
                // Removes the bound bookmark itself rather than the captured pos, which may be stale
                // after earlier removals, or the holder's position, which is unknown until the
                // list is laid out again.
                bookmarks.remove(bookmark);
                // A full refresh rebinds every row, which renews the bookmark captured by each
                // listener after positions shift.
                notifyDataSetChanged();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.send(activity,AnalyticsUtils.CATEGORY_BOOKMARK_OPEN,bookmark.getUrl());
                // The caller reads the action extra to know the result is an open request and the
                // URL extra for the page to load.
                Intent openBookmarkIntent = new Intent();
                openBookmarkIntent.putExtra(AppConstants.BOOKMARK_RESULT_ACTION , AppConstants.BOOKMARK_RESULT_ACTION_OPEN);
                openBookmarkIntent.putExtra(AppConstants.BOOKMARK_RESULT_URL,bookmark.getUrl());
                activity.setResult(Activity.RESULT_OK,openBookmarkIntent);
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the view shows zero rows instead of failing.
        int count = 0;
        try {
            count = bookmarks.size();
        } catch (NullPointerException e) {
        }
        return count;
    }

    /**
     * Clears the previous list in place before replacing it, so any other holder of that list also
     * sees it empty.
     */
    void setBookmarks(ArrayList<Bookmark> bookmarks) {
        if (this.bookmarks != null) {
            this.bookmarks.clear();
        }
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }
}
