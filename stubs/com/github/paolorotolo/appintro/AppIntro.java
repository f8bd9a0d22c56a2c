/*
 * Stand-in for the AppIntro library, which no package registry here serves: an intro screen that
 * shows the added slides one at a time, with Skip and Next/Done buttons under them. It calls
 * onSlideChanged when Next moves on, and onSkipPressed or onDonePressed, which finish the screen.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends FragmentActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private int containerId;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        skipButton = new Button(this);
        skipButton.setText("SKIP");
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipPressed(slides.get(current));
            }
        });
        nextButton = new Button(this);
        nextButton.setText("NEXT");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current < slides.size() - 1) {
                    showSlide(current + 1);
                } else {
                    onDonePressed(slides.get(current));
                }
            }
        });
        bar.addView(skipButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (current < 0) {
            showSlide(0);
        } else {
            nextButton.setText("NEXT");
        }
    }

    /**
     * Slides change only through the Next button here; the library's pager also lets the user
     * swipe between slides and go back.
     */
    private void showSlide(int position) {
        Fragment oldFragment = current < 0 ? null : slides.get(current);
        current = position;
        getFragmentManager().beginTransaction().replace(containerId, slides.get(position)).commitNow();
        nextButton.setText(position == slides.size() - 1 ? "DONE" : "NEXT");
        if (oldFragment != null) {
            onSlideChanged(oldFragment, slides.get(position));
        }
    }

    public List<Fragment> getSlides() {
        return slides;
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        nextButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }

    public void onDonePressed(Fragment currentFragment) {
        finish();
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
