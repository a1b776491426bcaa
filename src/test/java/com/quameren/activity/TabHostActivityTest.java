/*
 * Opens the tab home with different extras and checks which screen its LocalActivityManager shows
 * in the current tab. A local OrbisServer runs for the embedded screens. SMS, call and location
 * permissions, an enabled GPS provider and a logged-in profile with a position are set up before
 * any home is built. Each case builds a new TabHostActivity, so a case depends only on its own
 * extras.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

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

/** The home: each tab holds its screen, chosen by the extras that the app's screens send. */
@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("Name", "Sam Taylor").putString("gpsposcriteria", "4").putString("currentLATTITUDE", "51.5007")
                .putString("currentLONGITUDE", "-0.1246").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void eachTabOpensItsScreen() {
        // Array order is tab order: index i is the screen expected for a "tab" extra of i, so 3
        // expects ProfileActivity.
        Class<?>[] screens = {DashboardActivity.class, MapboxActivity.class, MessageActivity.class,
                ProfileActivity.class, FallMoveDetectActivity.class};
        for (int tab = 0; tab < screens.length; tab++) {
            TabHostActivity home = open(new Intent(app, TabHostActivity.class).putExtra("tab", tab));
            // Both the tab host's current index and the class of the shown screen must match.
            assertEquals(tab, home.getTabHost().getCurrentTab());
            assertEquals(screens[tab], shown(home).getClass());
        }

        // A MapScreen extra of "true" selects the map screen without any tab index.
        TabHostActivity fromGeofence = open(new Intent(app, TabHostActivity.class).putExtra("MapScreen", "true"));
        assertEquals(MapboxActivity.class, shown(fromGeofence).getClass());

        // Tapping a tab's indicator shows its screen too.
        TabHostActivity home = open(new Intent(app, TabHostActivity.class));
        // With no extras the dashboard is shown.
        assertEquals(DashboardActivity.class, shown(home).getClass());
        // Clicking indicator 3 switches to the profile screen, the same screen the "tab" extra 3
        // selects.
        home.getTabWidget().getChildTabViewAt(3).performClick();
        assertEquals(ProfileActivity.class, shown(home).getClass());
    }

    private static TabHostActivity open(Intent intent) {
        return Robolectric.buildActivity(TabHostActivity.class, intent).setup().get();
    }

    private static Activity shown(TabHostActivity home) {
        return home.getLocalActivityManager().getCurrentActivity();
    }
}
