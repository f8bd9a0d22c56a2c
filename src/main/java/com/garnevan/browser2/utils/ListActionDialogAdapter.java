/*
 * Supplies the rows for a dialog's list of plain strings. Each row is inflated from the given
 * layout and its dialog_text_item text view is filled with the string at that position. Recycled
 * rows reuse a cached holder, so the view lookup runs once per row.
 */
package com.garnevan.browser2.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnevan.browser2.R;

import java.util.List;

public class ListActionDialogAdapter extends ArrayAdapter<String> {
    private Context context;
    private int layoutResource;
    private List<String> items;

    public ListActionDialogAdapter(Context context, int layoutResource, List<String> items) {
        super(context, layoutResource, items);
        this.context = context;
        this.layoutResource = layoutResource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row to reuse. The new row stores its
        // holder as its tag, which is why the else branch can read the holder back. The layout
        // must contain dialog_text_item, or setText below throws.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.dialog_text_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The text is set on both paths, because a recycled row still shows whatever string it
        // held at its previous position.
        viewHolder.textView.setText(items.get(position));
        return convertView;
    }

    private static class ViewHolder {
        TextView textView;
    }
}
