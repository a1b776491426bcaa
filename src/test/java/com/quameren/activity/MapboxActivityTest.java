/*
 * Drives the map screen through Robolectric against OrbisServer, an in-process HTTP server, and
 * checks both what the screen shows and what the server state and signal log end up holding. setUp
 * seeds SharedPreferences as a logged-in user. A test may store a fence through Session, then
 * opens a fresh MapboxActivity with open() and drives its views. Server calls finish off the main
 * thread, so checks on server state go through waitFor, which keeps idling the main looper until
 * the condition holds or about five seconds pass.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.networking.WebRequest;
import com.quameren.server.OrbisServer;
import com.weigan.loopview.LoopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The map tab against the server replacement: what it shows on opening, setting, updating and
 * deleting the HomeSafe fence, and the manual location update (PUDM).
 */
@RunWith(RobolectricTestRunner.class)
public class MapboxActivityTest {

    /**
     * The seeded current position; server and map coordinates are compared against these with a
     * tolerance of 1e-9.
     */
    private static final double LAT = 51.5007, LNG = -0.1246;

    private Application app;
    private SharedPreferences prefs;
    private Session session;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The server listens on the port taken from the base_url resource, so requests the app
        // builds from that URL reach it; stopServer shuts it down after every test.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        // Location permissions and an enabled GPS provider let the location paths run;
        // restrictedOrGpsOffSendsNoManualUpdate turns GPS off again for its second half.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // A logged-in user, as LoginActivity leaves the preferences.
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501")
                .putString("Name", "Sam Taylor").putString("IMEI_NUMBER", "test-device")
                .putString("coordinatesRefreshTime", "45").putString("gpsposcriteria", "4")
                .putString("currentLATTITUDE", String.valueOf(LAT)).putString("currentLONGITUDE", String.valueOf(LNG)).commit();
        session = new Session(app);
    }

    @After
    public void stopServer() {
        OrbisServer.stop();
    }

    @Test
    public void opensOnTheCurrentPositionAndDrawsASavedFence() {
        GoogleMap map = map(open());
        // With no saved fence, the camera centres on the seeded position at zoom 16 and no circle
        // is drawn.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertTrue(circles(map).isEmpty());

        // A fence saved only in preferences, slightly off the current position, must come back as
        // a marker titled Home and a 120 metre circle at its own centre, while the camera stays on
        // the current position.
        saveFenceLocally(51.5010, -0.1250, "120", "Home");
        MapboxActivity activity = open();
        map = map(activity);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(51.5010, markers(map).get(0).getPosition().latitude, 1e-9);
        assertEquals("Home", markers(map).get(0).getTitle());
        assertEquals(120, circles(map).get(0).getRadius(), 0);
        assertEquals(-0.1250, circles(map).get(0).getCenter().longitude, 1e-9);
        assertEquals("Update HomeSafe", activity.txtUpdateHomeSafe.getText().toString());
    }

    @Test
    public void fenceSetWithARadiusIsOnTheServer() {
        MapboxActivity activity = open();
        GoogleMap map = map(activity);
        // Opening the HomeSafe panel and then the add row starts fence placement at the current
        // position; idle lets the map callbacks run before the radius picker is used.
        activity.ivHomeSafe.performClick();
        activity.llAddHomeSafe.performClick();
        idle();
        activity.llRadiusPicker.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((LoopView) picker.findViewById(R.id.loopViewRadius)).setCurrentPosition(70);
        picker.findViewById(R.id.txtok).performClick();
        assertEquals("120", activity.txtRadius.getText().toString());
        activity.txtDoneHomeLocation.performClick();
        activity.etHomeSafeName.setText("Home");
        activity.txtSave.performClick();

        // The save is sent asynchronously, so the test waits until the server holds a geofence
        // before checking its fields.
        waitFor(() -> geofence() != null);
        assertEquals("Home", geofence().get("name").getAsString());
        assertEquals("120", geofence().get("radius").getAsString());
        assertEquals(LAT, geofence().get("latitude").getAsDouble(), 1e-9);
        assertEquals(LNG, geofence().get("longitude").getAsDouble(), 1e-9);
        assertEquals(1, markers(map).size());
        assertEquals(120, circles(map).get(0).getRadius(), 0);
        assertEquals("Update HomeSafe", activity.txtUpdateHomeSafe.getText().toString());
        // An HSC signal is expected after the save; advancing the looper clock then releases the
        // delayed inside check, after which an HSE signal must arrive.
        waitFor(() -> signalTypes().contains("HSC"));
        // Three seconds later the screen checks the side: the current position is inside.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> signalTypes().contains("HSE"));
    }

    @Test
    public void updatedFenceMovesOnTheServer() {
        saveFenceLocally(LAT, LNG, "100", "Home");
        MapboxActivity activity = open();
        GoogleMap map = map(activity);
        activity.llAddHomeSafe.performClick();
        // With a fence already saved, the add row opens a dialog whose txtUpdate choice starts
        // moving the existing fence.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtUpdate).performClick();
        idle();
        // A 200 pixel downward drag pans the map so the fence centre ends up north of LAT, which
        // the "moved north" assertion relies on.
        drag(activity.mapFrag.getView(), 0, 200);
        idle();
        activity.txtDoneHomeLocation.performClick();
        activity.etHomeSafeName.setText("Office");
        activity.txtSave.performClick();

        waitFor(() -> geofence() != null);
        assertEquals("Office", geofence().get("name").getAsString());
        assertTrue("moved north", geofence().get("latitude").getAsDouble() > LAT + 1e-5);
        // The server latitude, the GeolatSaved preference and the marker must all agree after the
        // update.
        assertEquals(geofence().get("latitude").getAsString(), session.getPrefrences("GeolatSaved", "").toString());
        assertEquals(geofence().get("latitude").getAsDouble(), markers(map).get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void deletedFenceIsGoneFromTheServer() throws IOException {
        // getSingleton is called before the static apiInterface is read. The fence is then created
        // on the server directly, since a fence kept only in preferences makes the delete fail, as
        // deleteRefusedByTheServerKeepsTheFence shows.
        WebRequest.getSingleton(app);
        WebRequest.apiInterface.geoFenceUpdateToBackend("Sam Taylor", OrbisServer.DEMO_NUMBER, "501",
                String.valueOf(LAT), String.valueOf(LNG), "100", "Home", "android").execute();
        saveFenceLocally(LAT, LNG, "100", "Home");
        MapboxActivity activity = open();
        GoogleMap map = map(activity);
        activity.llTurnOff.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();

        waitFor(() -> geofence() == null);
        // GeolatSaved is cleared only after the server replies, so it is awaited rather than
        // asserted at once.
        waitFor(() -> "".equals(session.getPrefrences("GeolatSaved", "")));
        assertTrue(circles(map).isEmpty());
        assertEquals("Add HomeSafe", activity.txtUpdateHomeSafe.getText().toString());
        assertEquals(View.GONE, activity.llTurnOff.getVisibility());
        // After deletion the screen returns to its add state and hides the turn-off row, and an
        // HSD signal is expected.
        waitFor(() -> signalTypes().contains("HSD"));
    }

    @Test
    public void manualLocationUpdateReachesTheServer() {
        MapboxActivity activity = open();
        activity.findViewById(R.id.btn_update_location).performClick();

        waitFor(() -> "Location updated and sent to Orbis".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> pudm = null;
        // Keeps the last PUDM signal in the log, so an earlier one is ignored when several were
        // sent.
        for (Map<String, String> signal : OrbisServer.signals()) {
            pudm = "PUDM".equals(signal.get("message_type")) ? signal : pudm;
        }
        assertEquals(String.valueOf(LAT), pudm.get("lat"));
        assertEquals(String.valueOf(LNG), pudm.get("lng"));
        assertEquals(pudm.get("pos_datetime"), prefs.getString("posdatatime", null));
    }

    @Test
    public void manualLocationUpdateBeforeAnyFixSendsNoPosition() {
        // Removing the stored coordinates stands for no position fix; every signal sent must then
        // carry a blank lat.
        prefs.edit().remove("currentLATTITUDE").remove("currentLONGITUDE").commit();
        open().findViewById(R.id.btn_update_location).performClick();

        waitFor(() -> signalTypes().contains("PUDM"));
        for (Map<String, String> signal : OrbisServer.signals()) {
            assertEquals("", signal.get("lat").trim());
        }
    }

    @Test
    public void manualLocationUpdateOfflineIsQueuedWithThePosition() {
        // With sms set to "0" and no active network, the update is expected in the local signal
        // table, read straight after the click without waiting.
        prefs.edit().putString("sms", "0").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open().findViewById(R.id.btn_update_location).performClick();

        AllSignalModel queued = new DatabaseHelper(app).getAllSignals().get(0);
        assertEquals("PUDM", queued.getMessageType());
        assertEquals(String.valueOf(LAT), queued.getCurrentLat());
        assertEquals(String.valueOf(LNG), queued.getCurrentLng());
    }

    // ---- rules and error paths ----

    @Test
    public void fenceWithoutANameIsNotSaved() {
        MapboxActivity activity = open();
        activity.llAddHomeSafe.performClick();
        idle();
        activity.txtDoneHomeLocation.performClick();
        activity.txtSave.performClick();
        idle();
        assertEquals("Please enter location name", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.getPrefrences("GeolatSaved", ""));
        assertNull(geofence());
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheFence() {
        saveFenceLocally(LAT, LNG, "100", "Home");
        MapboxActivity activity = open();
        activity.llTurnOff.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();

        waitFor(() -> "No HomeSafe to delete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(LAT), session.getPrefrences("GeolatSaved", ""));
        assertEquals(View.VISIBLE, activity.llTurnOff.getVisibility());
    }

    @Test
    public void cancelKeepsTheSavedFenceOnTheMap() {
        saveFenceLocally(LAT, LNG, "100", "Home");
        MapboxActivity activity = open();
        GoogleMap map = map(activity);
        activity.llAddHomeSafe.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtUpdate).performClick();
        idle();
        activity.txtCancel.performClick();
        assertEquals(1, markers(map).size());
        assertEquals(1, circles(map).size());
    }

    @Test
    public void restrictedOrGpsOffSendsNoManualUpdate() {
        // FCMSignalStatus "0" makes the button show the restricted message instead of sending. The
        // second half restores it and turns GPS off to get the GPS message.
        prefs.edit().putString("FCMSignalStatus", "0").commit();
        MapboxActivity activity = open();
        activity.findViewById(R.id.btn_update_location).performClick();
        assertEquals("Your data requests are restricted. Please contact Orbis", latestDialogMessage());

        prefs.edit().putString("FCMSignalStatus", "1").commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = open();
        activity.findViewById(R.id.btn_update_location).performClick();
        assertEquals("GPS is off. Turn on GPS to use this feature.", latestDialogMessage());
        // One second of looper time passes, so that any delayed send would have run before
        // checking that no PUDM reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(signalTypes().contains("PUDM"));
    }

    @Test
    public void lastManualUpdateAgeCountsHoursPastNoon() {
        prefs.edit().putString("gpsposcriteria", "2").commit();
        // ManualPudmSent is in seconds since the epoch; a value 13 × 3600 seconds back should read
        // as "13 hour ago" in the bottom label.
        session.setPrefrences("ManualPudmSent", String.valueOf(System.currentTimeMillis() / 1000L - 13 * 3600));
        MapboxActivity activity = open();
        assertEquals("13 hour ago", ((TextView) activity.findViewById(R.id.tv_bottom_last_location_time)).getText().toString());
    }

    // ---- helpers ----

    private MapboxActivity open() {
        // setup() takes the activity through create, start and resume; idle then drains posted
        // work so the map and views are ready.
        MapboxActivity activity = Robolectric.buildActivity(MapboxActivity.class).setup().get();
        idle();
        return activity;
    }

    private static GoogleMap map(MapboxActivity activity) {
        // A one-element array lets the lambda hand back the map. idle delivers the callback before
        // the array is read; a callback that never arrives leaves null.
        GoogleMap[] map = new GoogleMap[1];
        activity.mapFrag.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    private static List<CircleOptions> circles(GoogleMap map) {
        // Reads the drawn circles from the map object's private field by name, so renaming that
        // field breaks this lookup and markers().
        return ReflectionHelpers.getField(map, "circles");
    }

    private static List<MarkerOptions> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markerOptions");
    }

    /** A finger drag on the map view by dx, dy pixels: the map moves the opposite way. */
    private static void drag(View view, float dx, float dy) {
        // All three events share down time t, are spaced 50 ms apart and start at pixel (100, 100)
        // of the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private void saveFenceLocally(double lat, double lng, String radius, String title) {
        session.setPrefrences("GeolatSaved", String.valueOf(lat));
        session.setPrefrences("GeolngSaved", String.valueOf(lng));
        session.setPrefrences("radius", radius);
        session.setPrefrences("title", title);
    }

    /**
     * Reads the first user's geofence from the server state; a JSON null becomes Java null, so
     * tests can wait for the fence to be created or removed.
     */
    private static JsonObject geofence() {
        JsonElement fence = JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject()
                .getAsJsonArray("users").get(0).getAsJsonObject().get("geofence");
        return fence.isJsonNull() ? null : fence.getAsJsonObject();
    }

    private static List<String> signalTypes() {
        List<String> types = new java.util.ArrayList<>();
        for (Map<String, String> signal : OrbisServer.signals()) {
            types.add(signal.get("message_type"));
        }
        return types;
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 250 rounds of idle plus a 20 ms sleep, about five seconds in all, then a final
        // check that fails with "timed out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
