/*
 * Supplies a search box's dropdown with a single row of six tappable keyword chips, and passes
 * taps back to the hosting context through Callbacks. The filter yields one result only when the
 * typed text is empty and the show-suggestion preference is on, and publishing that result
 * refreshes the adapter. getView inflates the row and binds shuffled keywords and randomly picked
 * backgrounds to it. The context must implement Callbacks, because both click handlers cast it.
 */
package com.garnevan.browser2.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TextSuggestionAdapter extends BaseAdapter implements View.OnClickListener, Filterable{
    private Context context;
    /**
     * Holds every chip bound so far so that onClick can tell which one was tapped. It is never
     * cleared, so each new inflation adds six more.
     */
    private ArrayList<TextView> suggestionViews;
    private SuggestionFilter filter = new SuggestionFilter();

    public TextSuggestionAdapter(Context context) {
        this.context = context;
        suggestionViews = new ArrayList<>();
    }
    @Override
    public int getCount() {
        // Always a single row, since all six chips sit inside one inflated layout.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // No item object exists: the row's text comes straight from the keyword array.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Chip i receives keyword i, so the order of these ids fixes where each shuffled keyword
        // appears.
        int[] viewIds = {R.id.tv_suggestion_1, R.id.tv_suggestion_2, R.id.tv_suggestion_3, R.id.tv_suggestion_4, R.id.tv_suggestion_5, R.id.tv_suggestion_6};
        int[] backgrounds = {R.drawable.bg_tv_suggestion_10, R.drawable.bg_tv_suggestion_1, R.drawable.bg_tv_suggestion_2, R.drawable.bg_tv_suggestion_3, R.drawable.bg_tv_suggestion_4, R.drawable.bg_tv_suggestion_5, R.drawable.bg_tv_suggestion_6, R.drawable.bg_tv_suggestion_7, R.drawable.bg_tv_suggestion_8, R.drawable.bg_tv_suggestion_9};

        //------Shuffle array keywords-----
        Random rand = new Random();
        // Fisher–Yates shuffle: each index from the last down to 1 swaps with a random index in
        // 0..i, so a six-word array gets five swaps. It reorders the shared static array in place,
        // and the new order remains for every later reader.
        for(int i = AppConstants.SUGGESTION_KEYWORDS.length-1; i>0; i--) {
            int randomIndex = rand.nextInt(i+1);
            String temp = AppConstants.SUGGESTION_KEYWORDS[i];
            AppConstants.SUGGESTION_KEYWORDS[i] = AppConstants.SUGGESTION_KEYWORDS[randomIndex];
            AppConstants.SUGGESTION_KEYWORDS[randomIndex] = temp;
        }
        //-----Random background colors------
        int[] shuffledBg = pickRandomSubset(backgrounds, AppConstants.SUGGESTION_KEYWORDS.length);

        // Only a freshly inflated row is bound. A recycled view is returned unchanged, so the
        // shuffle and background pick from that call go unused.
        if(convertView == null && position==0){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.suggestion_item_search_box, null, false);
            // Uses viewIds.length (6) as the bound, which assumes SUGGESTION_KEYWORDS has at least
            // six entries.
            for(int i=0; i < viewIds.length; i++) {
                TextView textView = convertView.findViewById(viewIds[i]);
                textView.setText(AppConstants.SUGGESTION_KEYWORDS[i]);
                textView.setBackgroundResource(shuffledBg[i]);
                suggestionViews.add(textView);
                textView.setOnClickListener(this);
            }
            ImageView turnOffBtn = convertView.findViewById(R.id.turn_off_suggestions);
            turnOffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Callbacks) context).onCloseSuggestion();
                }
            });
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Compares by identity to find the tapped chip, then reports that chip's text.
        for(int i=0; i<suggestionViews.size();i++){
            TextView textView = suggestionViews.get(i);
            if(view==textView){
                String keyword = textView.getText().toString();
                ((Callbacks) context).onSuggestionClicked(keyword);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class SuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showSuggestions = sharedPreferences.getBoolean(AppConstants.PREF_SHOW_SUGGESTION_KEY, true);
            // Empty text with suggestions on yields a count of 1. Any typed text, or suggestions
            // turned off, yields a count of 0.
            if (showSuggestions && charSequence.equals("")) {
                filterResults = new FilterResults();
                filterResults.count = 1;
            } else {
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A zero count leaves the adapter untouched, so nothing is refreshed.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            }
        }
    }

    // Picks targetSize random entries from source, returned in ascending order
    private int[] pickRandomSubset(int[] source, int targetSize) {
        List<Integer> integers = new ArrayList<>(source.length);
        for (int n : source) {
            integers.add(n);
        }
        Collections.shuffle(integers);
        // targetSize must not exceed source.length, or integers.get throws. With 10 sources and 6
        // wanted, the first six shuffled values are kept.
        int[] results = new int[targetSize];
        for (int i = 0; i < targetSize; i++) {
            results[i] = integers.get(i);
        }
        // Sorting orders the chosen resource ids by value, so the colour order across chips
        // follows the ids, not the shuffle.
        Arrays.sort(results);
        return results;
    }

    /**
     * Implemented by the context passed to the constructor. A context that does not implement it
     * fails with ClassCastException on the first tap.
     */
    public interface Callbacks {
        void onSuggestionClicked(String keyword);

        void onCloseSuggestion();
    }
}
