/*
 * Gives a settings category its title colour and size from app resources rather than from the
 * theme. Each constructor keeps the Context, so onBindView can look up those resources each time
 * the row view is bound.
 */
package com.garnevan.browser2.setting;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garnevan.browser2.R;

public class CustomPreferenceCategory extends PreferenceCategory {

    /**
     * Kept from whichever constructor ran; onBindView needs it to resolve the colour and dimension
     * resources.
     */
    private Context context;

    public CustomPreferenceCategory(Context context) {
        super(context);
        this.context = context;
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomPreferenceCategory(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Assumes the bound layout has a view with the standard title id; without one, titleView
        // is null and the next call throws.
        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.setting_category_title));
        // getDimension returns pixels, so the size is set in pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.setting_category_title));
    }
}
