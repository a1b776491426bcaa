/*
 * Opens the profile screen, on its own or as tab 3 of TabHostActivity, against an OrbisServer
 * started before each test on the base_url port and stopped after it. Shared preferences are
 * seeded as a logged-in user. The tests check the shown name and city, and that settings are
 * refused when the stored flag says so. They also check that logout finishes the screen, opens
 * LoginActivity, clears the session keys while keeping the name, and sends PWOFF to the server.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The profile tab: the stored profile, its way to the settings and its logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The port is taken from the app's base_url, so the app's requests reach this in-process
        // server.
        OrbisServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // STATUS and locationupdate are keys that logout must remove, while Name must survive it.
        prefs.edit().putString("STATUS", "1").putString("Name", "Sam Taylor").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("gpsposcriteria", "4").putString("locationupdate", "12:00").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void tabThreeShowsTheStoredProfile() {
        prefs.edit().putString("City", "Leeds").commit();
        // The tab extra 3 selects the profile tab. The hosted activity is then reached through the
        // local activity manager.
        TabHostActivity home = Robolectric.buildActivity(TabHostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabHostActivity.class).putExtra("tab", 3)).setup().get();
        ProfileActivity profile = (ProfileActivity) home.getLocalActivityManager().getCurrentActivity();
        assertEquals("Sam Taylor", text(profile, R.id.tv_user_name));
        assertEquals("Leeds", text(profile, R.id.tv_user_desc));
    }

    @Test
    public void noStoredCityShowsNoLocation() {
        // setUp stores no City, so the fallback text shows.
        assertEquals("No Location Found", text(profile(), R.id.tv_user_desc));
    }

    @Test
    public void settingsRefusedWhenTheTemplateForbidsThem() {
        // A stored settings value of "0" forbids the settings screen.
        prefs.edit().putString("settings", "0").commit();
        ProfileActivity profile = profile();
        profile.findViewById(R.id.rl_setting).performClick();
        assertEquals("Not authorised to access settings", ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts no activity.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void logoutStopsProtectionAndGoesToLogin() throws Exception {
        ProfileActivity profile = profile();
        profile.findViewById(R.id.rl_logout).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the login status and the location update time but keeps the stored name.
        assertNull(prefs.getString("STATUS", null));
        assertNull(prefs.getString("locationupdate", null));
        assertEquals("Sam Taylor", prefs.getString("Name", ""));
        // PWOFF is sent in the background. This polls up to 100 times at 50 ms, idling the main
        // looper so its callbacks run.
        for (int i = 0; i < 100 && !hasSignal("PWOFF"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hasSignal("PWOFF"));
    }

    private static ProfileActivity profile() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /**
     * Scans the signals the server recorded and returns true at the first one whose message_type
     * matches.
     */
    private static boolean hasSignal(String type) {
        for (Map<String, String> signal : OrbisServer.signals()) {
            if (type.equals(signal.get("message_type"))) {
                return true;
            }
        }
        return false;
    }
}
