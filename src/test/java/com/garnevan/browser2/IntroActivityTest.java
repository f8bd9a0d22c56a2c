/*
 * Drives the intro screen under Robolectric and checks four ways of leaving it: skipping,
 * finishing, pressing back, and a launch after the intro was already seen. Each must start
 * MainActivity, finish the intro and leave show_intro set to true.
 */
package com.garnevan.browser2;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The flag is read with a default of false, so it only passes if the intro actually wrote
     * true.
     */
    private static void assertOpensMain(IntroActivity intro) {
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("show_intro", false));
    }

    @Test
    public void skipDoneAndBackEachStoreTheFlagAndOpenMain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(5, intro.getSlides().size());
        assertFalse(intro.isFinishing());
        intro.onSkipPressed(intro.getSlides().get(0));
        assertOpensMain(intro);

        for (int way = 0; way < 2; way++) {
            // Preferences are cleared first so the flag can only come from the action under test;
            // way 0 presses Done on the fifth slide, way 1 presses back.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().clear().commit();
            intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            if (way == 0) {
                intro.onDonePressed(intro.getSlides().get(4));
            } else {
                intro.onBackPressed();
            }
            assertOpensMain(intro);
        }
    }

    @Test
    public void aLaterLaunchGoesStraightToMain() {
        // With the flag already true, building the intro alone is enough to reach MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_intro", true).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertOpensMain(intro);
    }
}
