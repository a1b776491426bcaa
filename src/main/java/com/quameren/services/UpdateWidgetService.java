/*
 * Redraws the app's home-screen widgets each time the service is started with an array of widget
 * ids, choosing between an idle "Amber Start" label and a running timer from the shared preference
 * "amberRunning" and an optional time string in the intent. When SimpleAppWidget's static
 * animationValue is "0", it also plays a timed three-icon sequence on the main thread. If
 * SimpleAppWidget.secondClick is true at the sequence's second step, the sequence records a
 * red-alert trigger in preferences and opens RedAlertActivity. Each pass also attaches three
 * broadcast click handlers that send taps back to SimpleAppWidget, and state is shared through
 * static fields of both classes and the preference file.
 */
package com.quameren.services;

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
import com.quameren.Util.GifImageView;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.RedAlertActivity;
import com.quameren.activity.SimpleAppWidget;

import java.util.Random;

public class UpdateWidgetService extends Service {
    private static final String LOG = "de.vogella.android.widget.example";
    private static AppWidgetTarget appWidgetTarget;
    /**
     * Static guard shared by every start request: it is false while an icon sequence is pending
     * and is set back to true only by that sequence's last delayed step. Because it is cleared
     * inside the widget loop, only the first widget id in a request gets the animation.
     */
    public static boolean bothWidgetRunning = true;

    /**
     * Holds the "OrbisTest" extra of the current request, or "00:00:00" when that extra is absent;
     * "00:00:00" is treated as meaning there is no timer to show.
     */
    private String currentTime;
    private SharedPreferences preferences;

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Vibrates the device for 1000 ms and sets the static GifImageView.mStart back to 0.
     */
    public void show_image() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1000);
        GifImageView.mStart = 0;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Opens the same preference file that the delayed red-alert step writes to.
        preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        // A request without the widget id array, including a null intent, leaves every widget
        // untouched.
        if ((intent != null && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) != null)) {
            int[] allWidgetIds = intent
                    .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if(intent.getStringExtra("OrbisTest")==null){
                currentTime = "00:00:00";
            }else {
                currentTime = intent.getStringExtra("OrbisTest");
            }
          for (int widgetId : allWidgetIds) {

                // The random number is only written to the log and has no effect on the widget.
                int number = (new Random().nextInt(100));

                // One RemoteViews is built per widget and captured by the delayed runnables, so
                // their later updates also carry the click handlers attached at the bottom of the
                // loop.
                final RemoteViews  remoteViews = new RemoteViews(
                        getApplicationContext().getPackageName(),
                        R.layout.widget);
                Log.w("WidgetExample", String.valueOf(number));
                // With amberRunning "1" and a time such as "00:05:12", the timer is shown with
                // "Amber Running". With "00:00:00", the label resets to "Amber Start" unless
                // redAlertClick is "1", in which case neither text is set. Any other amberRunning
                // value resets to the idle label.
                if (preferences.getString("amberRunning", "").equalsIgnoreCase("1")) {
                    if(!currentTime.equalsIgnoreCase("00:00:00")) {
                        remoteViews.setViewVisibility(R.id.txtTimer,View.VISIBLE);
                        remoteViews.setTextViewText(R.id.txtAmberStart,"Amber Running");
                        remoteViews.setTextViewText(R.id.txtTimer,currentTime);
                    }else if(!preferences.getString("redAlertClick" ,"").equalsIgnoreCase("1")){
                        remoteViews.setViewVisibility(R.id.txtTimer,View.GONE);
                        remoteViews.setTextViewText(R.id.txtAmberStart,"Amber Start");
                    }
                    appWidgetManager.updateAppWidget(widgetId,remoteViews);
                }else{
                    remoteViews.setViewVisibility(R.id.txtTimer, View.GONE);
                    remoteViews.setTextViewText(R.id.txtAmberStart,"Amber Start");
                    appWidgetManager.updateAppWidget(widgetId,remoteViews);
                }

                // The sequence starts only when the amber flow is running, SimpleAppWidget has set
                // animationValue to "0", and no earlier sequence is still pending.
                if (preferences.getString("amberRunning", "").equalsIgnoreCase("1") && SimpleAppWidget.animationValue.equalsIgnoreCase("0") && bothWidgetRunning) {
                    bothWidgetRunning=false;

                    if (SimpleAppWidget.animationValue.equalsIgnoreCase("0")) {

                        // Clearing animationValue consumes the request, so later starts do not
                        // replay the sequence until SimpleAppWidget sets "0" again.
                        SimpleAppWidget.animationValue = "";
                        remoteViews.setViewVisibility(R.id.ic_one, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                        appWidgetManager.updateAppWidget(widgetId, remoteViews);


                        // A Handler built without a looper binds to the calling thread's looper,
                        // here the main thread. The steps therefore run in order: ic_one at 0 ms,
                        // ic_two or nothing at 1000 ms, ic_three and the alert at 2000 ms, and all
                        // icons hidden at 2500 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // secondClick is read when this step runs rather than when it was
                                // posted, so a tap during the first second decides which icon
                                // appears.
                                if (SimpleAppWidget.secondClick) {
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
                                // it will run just once after 1000 mill secs
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (SimpleAppWidget.secondClick) {

                                            remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_three, View.VISIBLE);
                                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                            // The preference values are committed synchronously,
                                            // so they are saved before RedAlertActivity is
                                            // launched.
                                            SharedPreferences.Editor editorr = preferences.edit();
                                            editorr.putString("redalert", "2");
                                            editorr.putString("Triggerfrom", "Amber");
                                            editorr.putString("redAlertClick", "0");
                                            editorr.commit();

                                            Intent i = new Intent(OrbisRedAlert.getAppContext(), RedAlertActivity.class);
                                            // FLAG_ACTIVITY_NEW_TASK is required because the
                                            // activity is started from the application context
                                            // rather than from an activity.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            SimpleAppWidget.firstClick = true;
                                            OrbisRedAlert.getAppContext().startActivity(i);
                                        } else {
                                            remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                            remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                        }

                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                                                remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                                                remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                                                appWidgetManager.updateAppWidget(widgetId, remoteViews);
                                                // Releasing the guard only after the final hide is
                                                // what allows the next sequence to start.
                                                bothWidgetRunning=true;
                                            }
                                        }, 500);

                                    }
                                }, 1000);
                            }
                        }, 1000);


                    }else{
                        remoteViews.setViewVisibility(R.id.ic_one, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_two, View.GONE);
                        remoteViews.setViewVisibility(R.id.ic_three, View.GONE);
                    }
                }

                // Register an onClickListener
                Intent clickIntent = new Intent(getApplicationContext(),
                        SimpleAppWidget.class);
                // All three PendingIntents share request code 0 but differ in action, so Android
                // keeps them distinct. FLAG_UPDATE_CURRENT replaces the widget id extra on each
                // pass.
                clickIntent.setAction("myOnClickTag");
                clickIntent.putExtra("myOnClickTag", allWidgetIds);
                 PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                  remoteViews.setOnClickPendingIntent(R.id.txtAmberStart,
                       pendingIntent);

                // Register an onClickListener
                Intent clickIntentAmberStop = new Intent(getApplicationContext(),
                        SimpleAppWidget.class);
                clickIntentAmberStop.setAction("myOnClickTagStop");
                clickIntentAmberStop.putExtra("myOnClickTagStop", allWidgetIds);
                PendingIntent pendingIntentAmberStop = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, clickIntentAmberStop,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.txtAmberStop,
                        pendingIntentAmberStop);


                Intent clickIntentAmberRedAlert = new Intent(getApplicationContext(),
                        SimpleAppWidget.class);
                clickIntentAmberRedAlert.setAction("myOnClickTagRedAlert");
                clickIntentAmberRedAlert.putExtra("myOnClickTagRedAlert", allWidgetIds);
                PendingIntent pendingIntentRedAlert = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, clickIntentAmberRedAlert,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ivRedAlert,
                        pendingIntentRedAlert);



                // This final update pushes the click handlers, because the earlier updates in this
                // iteration were sent before the handlers were attached.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }


}
