/*
 * Shows the selectable search engines as a list, each row with a name, a logo, a background colour
 * and a check mark on the engine saved in preferences. Tapping a logo saves that row's index as
 * the new engine, redraws the list so the mark moves, tells MainActivity to apply it and shows a
 * toast naming the choice. Rows are matched by index across the two arrays here,
 * AppConstants.SEARCH_ENGINE and the pref_search_engine_options resource, so all of them must list
 * the engines in the same order.
 */
package com.garnevan.browser2.browser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevan.browser2.MainActivity;
import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.utils.Utils;

public class SearchEngineAdapter extends RecyclerView.Adapter<SearchEngineAdapter.EngineViewHolder> {

    /**
     * Sets the row count; engineColors must be at least as long and line up with it index for
     * index.
     */
    private final int[] engineIcons = new int[]{
            R.drawable.ic_search_logo_google,
            R.drawable.ic_search_logo_yahoo,
            R.drawable.ic_search_logo_bing,
            R.drawable.ic_search_logo_yandex,
            R.drawable.ic_search_logo_baidu,
            R.drawable.ic_search_logo_duckduckgo,
            R.drawable.ic_search_logo_ask,
            R.drawable.ic_search_logo_start_page
    };

    private final int[] engineColors = new int[]{
            R.color.search_engine_logo_bg_google,
            R.color.search_engine_logo_bg_yahoo,
            R.color.search_engine_logo_bg_bing,
            R.color.search_engine_logo_bg_yandex,
            R.color.search_engine_logo_bg_baidu,
            R.color.search_engine_logo_bg_duckduckgo,
            R.color.search_engine_logo_bg_ask,
            R.color.search_engine_logo_bg_startpage
    };

    private Activity activity;

    /**
     * The Activity must be a MainActivity, because the click handler casts it.
     */
    public SearchEngineAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public EngineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_engine_item, parent, false);
        return new EngineViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EngineViewHolder holder, int position) {
        holder.nameText.setText(AppConstants.SEARCH_ENGINE[position]);
        holder.logoView.setImageResource(engineIcons[position]);
        holder.logoView.setBackgroundResource(engineColors[position]);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The saved engine is stored as a string index that defaults to "0", so the first row is
        // checked when nothing was saved. A non-numeric value would make parseInt throw.
        if (position == Integer.parseInt(prefs.getString(AppConstants.PREF_SEARCH_ENGINE_KEY, "0"))){
            holder.checkedView.setVisibility(View.VISIBLE);
        }else holder.checkedView.setVisibility(View.GONE);

        holder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's current position rather than the bound one, which may be
                // stale once rows have moved; this local shadows the parameter.
                int position = holder.getAdapterPosition();
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(AppConstants.PREF_SEARCH_ENGINE_KEY, String.valueOf(position));
                prefsEditor.apply();
                // Rebinds every row so the old mark hides and the new one shows.
                notifyDataSetChanged();
                ((MainActivity)activity).setSearchEngine();
                String[] engines = activity.getResources().getStringArray(R.array.pref_search_engine_options);
                Utils.showToast(activity, R.string.toast_notify_default_search_engine_changed, engines[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return engineIcons.length;
    }

    class EngineViewHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        ImageView logoView;
        ImageView checkedView;
        final View rootView;

        EngineViewHolder(View itemView){
            super(itemView);
            rootView = itemView;
            nameText = (TextView)rootView.findViewById(R.id.simple_text_view);
            logoView = (ImageView)rootView.findViewById(R.id.img_search_engine_logo);
            checkedView = (ImageView)rootView.findViewById(R.id.img_chosen);
        }
    }
}
