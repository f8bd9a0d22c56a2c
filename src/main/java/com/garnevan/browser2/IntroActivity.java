/*
 * Five-slide first-run introduction, shown until the user leaves it once. On start it reads two
 * preferences and jumps straight to MainActivity if the intro was already shown or the
 * floating-key preference is false. Skip, Done and Back all go through finishIntro, which saves
 * the shown flag, sends an analytics event and starts MainActivity. seenLastSlide is set by
 * onSlideChanged and read by finishIntro to pick which event to send.
 */
package com.garnevan.browser2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Window;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.utils.AnalyticsUtils;

import java.util.List;

public class IntroActivity extends AppIntro {

    private boolean seenLastSlide;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so these calls come
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Reset here so the event reflects only this run of the activity.
        seenLastSlide = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The floating-key default is true, so a missing preference does not skip the intro; only
        // an explicit false or a stored shown flag does.
        if (sharedPrefs.getBoolean(AppConstants.PREF_SHOWN_INTRO,false)
                || !sharedPrefs.getBoolean(AppConstants.PREF_FIRST_SHOW_FLOATING_KEY,true)) {
            // finish() does not return from onCreate, so the slides below are still added to the
            // closing activity.
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }

        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_title_1),
                getString(R.string.app_intro_desc_1),R.drawable.app_intro_img_play,
                ResourcesCompat.getColor(getResources(),R.color.intro_bg_1,null)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_title_2),
                getString(R.string.app_intro_desc_2),R.drawable.app_intro_img_download,
                ResourcesCompat.getColor(getResources(),R.color.intro_bg_2,null)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_title_3),
                getString(R.string.app_intro_desc_3),R.drawable.app_intro_img_floating,
                ResourcesCompat.getColor(getResources(),R.color.intro_bg_3,null)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_title_4),
                getString(R.string.app_intro_desc_4),R.drawable.app_intro_img_block,
                ResourcesCompat.getColor(getResources(),R.color.intro_bg_4,null)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_title_5),
                getString(R.string.app_intro_desc_5),R.drawable.app_intro_img_mask,
                ResourcesCompat.getColor(getResources(),R.color.intro_bg_5,null)));

        // Enables the skip button and the next/done buttons of the slide pager.
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finishIntro();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finishIntro();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        List<Fragment> fragmentList = getSlides();
        // Compares against the last slide in the list; once set, moving back to earlier slides
        // never clears the flag.
        if (fragmentList.get(fragmentList.size()-1).equals(newFragment) && !seenLastSlide) {
            seenLastSlide = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Saving the flag and starting MainActivity happen before the default back handling of the
        // base class runs.
        finishIntro();
        super.onBackPressed();
    }

    /**
     * Shared exit path; because the flag is written with apply(), the save is asynchronous while
     * MainActivity starts right away.
     */
    private void finishIntro() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putBoolean(AppConstants.PREF_SHOWN_INTRO,true).apply();
        // Skipping on slide 2 sends the not-seen-all action; reaching slide 5 first, even briefly,
        // sends the seen-all action.
        AnalyticsUtils.send(this, AnalyticsUtils.CATEGORY_WATCH_INTRO, seenLastSlide
                ? AnalyticsUtils.ACTION_SKIP_WHEN_SEE_ALL : AnalyticsUtils.ACTION_SKIP_WHEN_NOT_SEE_ALL);
        startActivity(new Intent(this,MainActivity.class));
    }
}
