package com.quameren.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.services.UpdateWidgetService;

/**
 * The home-screen widget (layout "widget"): amber start, amber stop with the running timer, and
 * red alert. UpdateWidgetService draws it; its buttons come back here as the broadcasts
 * "myOnClickTag" (amber start: opens the amber screen), "myOnClickTagStop" (stops the amber timer
 * as the notification's stop does) and "myOnClickTagRedAlert". While amber runs, a first red alert
 * tap starts the service's three-icon sequence and a second tap before its last icon raises the
 * red alert.
 */
public class SimpleAppWidget extends AppWidgetProvider {

    /**
     * "0" lets UpdateWidgetService start its icon sequence once; the service clears it when it
     * starts the sequence.
     */
    public static String animationValue = "";
    /**
     * true while the next red alert tap is a first one; the service sets it back after raising
     * the alert.
     */
    public static boolean firstClick = true;
    /**
     * Set by the tap that confirms the red alert during the icon sequence.
     */
    public static boolean secondClick = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ("myOnClickTag".equals(action)) {
            Intent amberIntent = new Intent(context, SetAmberActivity.class);
            amberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(amberIntent);
        } else if ("myOnClickTagStop".equals(action)) {
            Session.getAmberStop();
            updateWidgets(context);
        } else if ("myOnClickTagRedAlert".equals(action)) {
            SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            // The icon sequence runs only while amber runs, so only then is a tap taken.
            if (preferences.getString("amberRunning", "").equalsIgnoreCase("1")) {
                // A tap is a first one unless a sequence is pending or running.
                if (firstClick || (UpdateWidgetService.bothWidgetRunning && !animationValue.equalsIgnoreCase("0"))) {
                    firstClick = false;
                    secondClick = false;
                    animationValue = "0";
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("redAlertClick", "1");
                    editor.commit();
                } else {
                    secondClick = true;
                }
            }
            updateWidgets(context);
        }
    }

    /**
     * Redraws every widget of the app, e.g. on each tick of the amber countdown.
     */
    public static void updateWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, SimpleAppWidget.class));
        updateWidgets(context, ids);
    }

    /**
     * Stores whether an amber countdown is running ("amberRunning" "1", else "") and has
     * UpdateWidgetService draw the widgets with its time ("OrbisTest").
     */
    static void updateWidgets(Context context, int[] appWidgetIds) {
        String time = CounterClass.getFormatedTime();
        SharedPreferences.Editor editor = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("amberRunning", time != null ? "1" : "");
        editor.commit();

        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        if (time != null) {
            intent.putExtra("OrbisTest", time);
        }
        context.startService(intent);
    }
}
