/*
 * Rebuilds the home-screen widget for each id passed in the start intent. It picks the amber label
 * and timer from the "amberRunning" and "redAlertClick" preferences and the "OrbisTest" time
 * extra. When amber is running and SimpleAppWidget.animationValue is "0", it plays a three-step
 * icon sequence on Handler delays of 1000, 1000 and 500 ms. If SimpleAppWidget.secondClick is
 * still true at the second step, it records a red alert in preferences and opens RedAlertActivate.
 * The static bothWidgetRunning flag keeps a second sequence from starting until the first ends,
 * and each pass wires the start, stop and red-alert views to broadcasts for SimpleAppWidget.
 */
package com.quameren.Util;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.AppWidgetTarget;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.activity.GlobalConstants;
import com.quameren.activity.RedAlertActivate;
import com.quameren.activity.SimpleAppWidget;

import java.util.Random;

public class UpdateWidgetService extends Service {

    private final static String LOG = "de.vogella.android.widget.example";
    /**
     * Guard shared by every run of the service: it becomes false when an icon sequence starts and
     * true again only in that sequence's final 500 ms step, so an update arriving in the roughly
     * 2.5 s between does not start a second sequence.
     */
    public static boolean bothWidgetRunning = true;
    private static AppWidgetTarget appWidgetTarget;
    /**
     * Timer text for the widget; "00:00:00" is the value the code treats as no timer.
     */
    private String currentTime;
    private SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * VIBRATION CALL
     */
    public void
    show_image() {
        // Vibrates for one second, then resets the static GifImageView.mStart to 0.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 1000 milliseconds
        v.vibrate(1000);
        GifImageView.mStart = 0;
    }

    /**
     * ON START CALL
     */
    @Override
    public void onStart(Intent intent, int startId) {

        // Reloaded on every start so each pass reads the current flags, including those committed
        // by the delayed step below.
        preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // Without an id array there is nothing to update, so a null intent or one lacking
        // EXTRA_APPWIDGET_IDS does nothing.
        if (intent != null && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) != null) {

            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            String timeCheck = intent.getStringExtra("OrbisTest");

            // A missing "OrbisTest" extra falls back to "00:00:00", which the branch below treats
            // as no timer.
            if (timeCheck == null) {

                currentTime = "00:00:00";
            } else {

                currentTime = intent.getStringExtra("OrbisTest");
            }

            for (int widgetId : ids) {

                // The random number is only written to the log and has no effect on the widget.
                int number = (new Random().nextInt(100));

                // A fresh RemoteViews per widget; each updateAppWidget call sends this object's
                // accumulated settings for the widget.
                RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.widget);
                Log.w("WidgetExample", String.valueOf(number));

                if (preferences.getString("amberRunning", "").equalsIgnoreCase("1")) {

                    // A real time such as "00:01:05" shows the timer and the "Amber Running"
                    // label; "00:00:00" takes the else branch.
                    if (!currentTime.equalsIgnoreCase("00:00:00")) {

                        remoteViews.setViewVisibility(R.id.txtTimer, View.VISIBLE);

                        // Set the text
                        remoteViews.setTextViewText(R.id.txtAmberStart, "Amber Running");

                        remoteViews.setTextViewText(R.id.txtTimer, currentTime);
                    } else {

                        // When "redAlertClick" is "1" neither the timer visibility nor the label
                        // is set here, so this RemoteViews leaves them as the layout defines them.
                        if (!preferences.getString("redAlertClick", "").equalsIgnoreCase("1")) {

                            remoteViews.setViewVisibility(R.id.txtTimer, View.GONE);

                            // Set the text
                            remoteViews.setTextViewText(R.id.txtAmberStart, "Amber Start");
                        }
                    }

                    // This early push shows the label at once; the click intents are attached
                    // further down and go out with the update at the end of the loop.
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                } else {

                    remoteViews.setViewVisibility(R.id.txtTimer, View.GONE);

                    // Set the text
                    remoteViews.setTextViewText(R.id.txtAmberStart, "Amber Start");
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }

                /**
                 * WIDGET ANIMATION FATCH
                 */
                if (preferences.getString("amberRunning", "").equalsIgnoreCase("1") && SimpleAppWidget.animationValue.equalsIgnoreCase("0") && bothWidgetRunning == true) {

                    // Cleared before scheduling, so later calls for this or any other widget id
                    // skip the sequence until its last step sets it back.
                    bothWidgetRunning = false;

                    /**
                     * RED ALERT ACTIVATED
                     */
                    if (SimpleAppWidget.animationValue.equalsIgnoreCase("0")) {

                        // Emptying animationValue stops later starts from replaying the sequence
                        // unless it is set to "0" again.
                        SimpleAppWidget.animationValue = "";

                        remoteViews.setViewVisibility(R.id.ic_one, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                        appWidgetManager.updateAppWidget(widgetId, remoteViews);

                        // The Handler binds to the looper of the thread running onStart, which for
                        // a service is the main thread, so the delayed steps run there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                // secondClick is read when the step runs, not when it was posted,
                                // so a change during the first second decides whether the second
                                // icon appears or all icons hide.
                                if (SimpleAppWidget.secondClick == true) {

                                    remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                    remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                    remoteViews.setViewVisibility(R.id.ic_two, View.VISIBLE);
                                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                } else {

                                    remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                    remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                    remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                }

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {

                                        // Only if secondClick is still true one second later does
                                        // the red alert fire; otherwise all icons are hidden and
                                        // no alert is raised.
                                        if (SimpleAppWidget.secondClick == true) {

                                            remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_three, View.VISIBLE);
                                            appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                            // commit writes synchronously, so these values are
                                            // stored before RedAlertActivate is started.
                                            SharedPreferences.Editor editorr = preferences.edit();
                                            editorr.putString("redalert", "2");
                                            editorr.putString("Triggerfrom", "Amber");
                                            editorr.putString("redAlertClick", "0");
                                            editorr.commit();

                                            Intent intent = new Intent(OrbisRedAlert.getAppContext(), RedAlertActivate.class);
                                            // NEW_TASK is required because the activity is started
                                            // from the application context, not from an activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            SimpleAppWidget.firstClick = true;
                                            OrbisRedAlert.getAppContext().startActivity(intent);
                                        } else {

                                            remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                        }

                                        // The last step runs 500 ms later on either path, hiding
                                        // every icon and releasing the guard.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {

                                                remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                                remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                                remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                                appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                                // This is the only place the guard is reset, so if
                                                // this runnable never ran, no widget would animate
                                                // again in this process.
                                                bothWidgetRunning = true;
                                            }

                                        }, 500);
                                    }

                                }, 1000);
                            }

                        }, 1000);
                    } else {

                        remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                    }
                }

                /**
                 * AMBER START
                 */
                Intent clickIntent = new Intent(this.getApplicationContext(), SimpleAppWidget.class);
                // The action string is what tells the three clicks apart: all use request code 0,
                // and since PendingIntent matching compares actions, each action keeps its own
                // PendingIntent while FLAG_UPDATE_CURRENT refreshes its ids extra.
                clickIntent.setAction("myOnClickTag");
                clickIntent.putExtra("myOnClickTag", ids);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.txtAmberStart, pendingIntent);

                /**
                 * AMBER STOP
                 */
                Intent clickIntentAmberStop = new Intent(this.getApplicationContext(), SimpleAppWidget.class);
                clickIntentAmberStop.setAction("myOnClickTagStop");
                clickIntentAmberStop.putExtra("myOnClickTagStop", ids);
                PendingIntent pendingIntentAmberStop = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntentAmberStop, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.txtAmberStop, pendingIntentAmberStop);

                /**
                 * RED ALERT CLICK
                 */
                Intent clickIntentAmberRedAlert = new Intent(this.getApplicationContext(), SimpleAppWidget.class);
                clickIntentAmberRedAlert.setAction("myOnClickTagRedAlert");
                clickIntentAmberRedAlert.putExtra("myOnClickTagRedAlert", ids);
                PendingIntent pendingIntentRedAlert = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntentAmberRedAlert, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ivRedAlert, pendingIntentRedAlert);

                // The delayed steps push this same RemoteViews object, so once these click intents
                // are set they are included in those later updates too.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }
}
