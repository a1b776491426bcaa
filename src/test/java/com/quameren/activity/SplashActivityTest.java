/*
 * Checks where the launch screen sends the user. A fresh install goes to the user guide, and
 * walking the guide to its end clears the first-launch flag and opens login. A stored logged-in
 * status with the flag cleared goes to the tab home. Each test starts from a fresh application
 * state, so the new-user case needs no setup.
 */
package com.quameren.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void newUserSeesTheGuide() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on after a delay; advancing the looper clock by 2 s lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void guideWalkedToItsEndClearsTheFlagAndGoesToLogin() {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        int pages = guide.getResources().getStringArray(R.array.guide_titles).length;
        // Next is clicked pages − 1 times; with 4 titles, 3 clicks reach the last page, where the
        // button reads got_it and the following click finishes the guide.
        for (int i = 1; i < pages; i++) {
            guide.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(guide.getString(R.string.got_it), ((TextView) guide.findViewById(R.id.btn_next)).getText().toString());
        guide.findViewById(R.id.btn_next).performClick();
        // A new PrefManager reads the stored flag the guide cleared.
        assertFalse(new PrefManager(RuntimeEnvironment.getApplication()).isFirstTimeLaunch());
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGoesHome() {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        RuntimeEnvironment.getApplication().getSharedPreferences(com.quameren.Util.GlobalConstants.PREF_NAME, 0)
                .edit().putString("STATUS", "1").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TabHostActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
