/*
 * Restarts the second countdown when it receives an intent with the action "nomovement". It reads
 * the selected minutes and seconds from shared preferences and converts them to a total duration
 * in milliseconds. It then cancels the current SecondCounterClass instance and starts a new one
 * built with that duration. Any failure in these steps, such as an empty or non-numeric preference
 * making Integer.parseInt throw, is printed and stops the restart.
 */
package com.quameren.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quameren.activity.GlobalConstants;
import com.quameren.notifications.SecondCounterClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {

        if ("nomovement".equals(intent.getAction())){
            try {
                SharedPreferences preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                String selected_min = preferences.getString("selectedminute", "");
                String selected_sec = preferences.getString("selectedsecond", "");

                int select_min = Integer.parseInt(selected_min);
                int select_sec = Integer.parseInt(selected_sec);

                // Total length in milliseconds. For example, minutes 2 and seconds 30 give 120000
                // + 30000 = 150000 ms, passed to eextendinitInstance.
                int convert_minutes_mili = select_min * 60 * 1000;
                int convert_sec_mili = select_sec * 1000;

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

                String date_time = simpleDateFormat.format(calendar.getTime());

                Date date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                Date date_diff = simpleDateFormat.parse(date_time);
                long diff = date_current.getTime() - date_diff.getTime();

                int countDownInterval = (int) ((select_min+select_sec) - diff);

                SecondCounterClass fallcounterClass = null;
                try {
                    fallcounterClass = SecondCounterClass.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If getInstance threw, fallcounterClass is still null here, and the resulting
                // NullPointerException is caught by the outer handler, so no new countdown starts.
                fallcounterClass.cancel();

                SecondCounterClass falltimerstartclass = SecondCounterClass.eextendinitInstance(convert_minutes_mili + convert_sec_mili,countDownInterval);
                falltimerstartclass.start();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
