/*
 * Exercises the app's home-screen widget: a widget instance is created from the widget layout,
 * clicks are performed on the views Robolectric inflates for it, and the services the widget
 * starts are run by hand. The amber countdown in CounterClass and the tap flags on SimpleAppWidget
 * are static and outlive a test, so setUp resets them. Each test clicks, then calls
 * runWidgetService or systemUpdate so the widget redraws, then checks the redrawn views,
 * preferences, started activities or signals the local OrbisServer received.
 */
package com.quameren.activity;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.server.OrbisServer;
import com.quameren.services.UpdateWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

import static com.quameren.TestSupport.await;
import static com.quameren.TestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: Amber Start opens the amber screen, the widget shows the running timer
 * and Amber Stop stops it; during amber two taps on its red alert button raise the red alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAppWidgetTest {

    private Application app;
    private SharedPreferences prefs;
    private AppWidgetManager widgets;
    /**
     * Id of the widget instance created in setUp, used to fetch its inflated views.
     */
    private int widget;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        // GPS is reported enabled before any screen or service of the widget starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // Seeds a logged-in user with a stored position and amber limits of 0 h 5 min minimum and
        // 12 h 0 min maximum. Amber started from the widget counts down from those 5 minutes, so
        // after about 2 s the timer reads 00:04:5x.
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110")
                .putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276")
                .putString("minambertimerhours", "0").putString("minambertimerminutes", "5")
                .putString("maxambertimerhours", "12").putString("maxambertimerminutes", "0").commit();
        // The amber countdown and the widget's tap state are static: none is left from an earlier test.
        if (CounterClass.getInstance() != null) {
            // A countdown left by an earlier test is stopped and cleared before the shown time is
            // reset.
            CounterClass.getInstance().cancel();
            CounterClass.getInstance().clear();
        }
        CounterClass.setFormatedTime();
        // No tap on the red alert button has been seen yet.
        SimpleAppWidget.firstClick = true;
        SimpleAppWidget.secondClick = false;
        SimpleAppWidget.animationValue = "";
        UpdateWidgetService.bothWidgetRunning = true;

        widgets = AppWidgetManager.getInstance(app);
        // createWidget inflates the layout for a new instance; runWidgetService then lets the
        // widget draw its starting state.
        widget = shadowOf(widgets).createWidget(SimpleAppWidget.class, R.layout.widget);
        runWidgetService();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void amberStartedFromTheWidgetIsShownAndStoppedThere() throws InterruptedException {
        assertEquals("Amber Start", text(R.id.txtAmberStart));
        assertEquals(View.GONE, view(R.id.txtTimer).getVisibility());

        view(R.id.txtAmberStart).performClick();
        // Runs what is due now, so the widget's click can start the amber screen.
        idle(Duration.ZERO);
        Intent amber = shadowOf(app).getNextStartedActivity();
        assertEquals(SetAmberActivity.class.getName(), amber.getComponent().getClassName());
        // The amber screen is built from the very intent the widget sent, and its start view is
        // clicked; the 2 s idle lets the countdown tick.
        Robolectric.buildActivity(SetAmberActivity.class, amber).setup().get().findViewById(R.id.rl_start).performClick();
        idle(Duration.ofSeconds(2));

        // The widget redraws only on an update, so the periodic update is simulated before the
        // timer is read.
        systemUpdate();
        assertEquals("Amber Running", text(R.id.txtAmberStart));
        // The pattern accepts 00:04:50 to 00:04:59, so the exact number of ticks does not matter.
        assertTrue(text(R.id.txtTimer), text(R.id.txtTimer).matches("00:04:5\\d"));

        view(R.id.txtAmberStop).performClick();
        runWidgetService();
        assertNull(CounterClass.getFormatedTime());
        // The default "x" tells an emptied amberRunning ("") apart from a key that was never
        // written.
        assertEquals("", prefs.getString("amberRunning", "x"));
        assertEquals("Amber Start", text(R.id.txtAmberStart));
        // The AMSP signal reaches the server asynchronously, hence the await.
        assertTrue(await(() -> signal("AMSP") != null));
    }

    @Test
    public void twoRedAlertTapsDuringAmberRaiseTheRedAlert() {
        // Starts amber directly as a 600000 ms (10 minute) countdown ticking every 1000 ms,
        // skipping the amber screen.
        CounterClass.initInstance(10 * 60 * 1000, 1000).start();
        idle(Duration.ofSeconds(1));
        systemUpdate();

        // The first tap shows ic_one; the second completes the pair, and the 2 s idle lets the red
        // alert follow.
        view(R.id.ivRedAlert).performClick();
        runWidgetService();
        assertEquals(View.VISIBLE, view(R.id.ic_one).getVisibility());
        view(R.id.ivRedAlert).performClick();
        runWidgetService();
        idle(Duration.ofSeconds(2));

        assertEquals(View.VISIBLE, view(R.id.ic_three).getVisibility());
        Intent redAlert = shadowOf(app).getNextStartedActivity();
        assertEquals(RedAlertActivity.class.getName(), redAlert.getComponent().getClassName());
        assertEquals("2", prefs.getString("redalert", ""));
        assertEquals("Amber", prefs.getString("Triggerfrom", ""));
    }

    @Test
    public void oneTapOrATapWithoutAmberRaisesNothing() {
        // With no amber running, a tap stores nothing and shows no icon.
        view(R.id.ivRedAlert).performClick();
        runWidgetService();
        assertEquals("", prefs.getString("redAlertClick", ""));
        assertEquals(View.GONE, view(R.id.ic_one).getVisibility());

        CounterClass.initInstance(10 * 60 * 1000, 1000).start();
        idle(Duration.ofSeconds(1));
        systemUpdate();
        view(R.id.ivRedAlert).performClick();
        runWidgetService();
        // With amber running, one tap and 3 s of idle, longer than the two-tap test waits, still
        // raise nothing.
        idle(Duration.ofSeconds(3));
        assertEquals(View.GONE, view(R.id.ic_one).getVisibility());
        assertEquals(View.GONE, view(R.id.ic_three).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", prefs.getString("redalert", ""));
    }

    /** The system's periodic update of the app's widgets (updatePeriodMillis). */
    private void systemUpdate() {
        // Sends the update broadcast to every instance of this provider, as the system does.
        int[] ids = widgets.getAppWidgetIds(new ComponentName(app, SimpleAppWidget.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SimpleAppWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        idle(Duration.ZERO);
        runWidgetService();
    }

    /** Runs the UpdateWidgetService starts the widget asked for (other services are left alone). */
    private void runWidgetService() {
        idle(Duration.ZERO);
        // Drains the queue of started services; intents for other services are dropped, and each
        // UpdateWidgetService start is run through create and onStartCommand.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(UpdateWidgetService.class.getName())) {
                Robolectric.buildService(UpdateWidgetService.class, service).create().startCommand(0, 1);
            }
        }
    }

    private View view(int id) {
        // A missing id fails here rather than as a null pointer later.
        View view = shadowOf(widgets).getViewFor(widget).findViewById(id);
        assertNotNull(view);
        return view;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration, running each task due within
        // it; ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
