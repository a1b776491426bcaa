/*
 * Restarts the no-movement countdown on the "nomovement" action, using the minute and second
 * values the user saved; other actions are ignored. The stored values are turned into
 * milliseconds, the current SecondCounterClass instance is cancelled, and a new one built from the
 * total is started.
 */
package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quameren.Util.GlobalConstants;
import com.quameren.notifications.SecondCounterClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("nomovement".equals(intent.getAction())) {
            try {
                SharedPreferences sharedpreferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                // If either key is missing, parseInt gets an empty string and throws; the outer
                // catch then skips the restart entirely.
                int select_min = Integer.parseInt(sharedpreferences.getString("selectedminute", ""));
                int select_sec = Integer.parseInt(sharedpreferences.getString("selectedsecond", ""));


                // For 2 minutes and 30 seconds this gives 120000 + 30000 = 150000 ms as the new
                // countdown length.
                int convert_minutes_mili = select_min * 60 * 1000;
                int convert_sec_mili = select_sec * 1000;


                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

                String date_time = simpleDateFormat.format(calendar.getTime());
                String datetime = simpleDateFormat.format(calendar.getTime());

                // Both strings come from the same Calendar instant, so the two parsed dates are
                // equal and difference is 0 at this point. The next line then leaves select_min +
                // select_sec, for example 2 + 30 = 32.
                Date date_current = simpleDateFormat.parse(datetime);
                Date date_diff = simpleDateFormat.parse(date_time);
                long difference = date_current.getTime() - date_diff.getTime();


                difference = (int) ((select_min + select_sec) - difference);

                SecondCounterClass fallcounterClass = null;
                try {

                    fallcounterClass = SecondCounterClass.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If getInstance threw, fallcounterClass is still null, so cancel throws and this
                // catch means no new counter is started.
                try {
                    fallcounterClass.cancel();
                    fallcounterClass = SecondCounterClass.eextendinitInstance(convert_minutes_mili + convert_sec_mili, (int) difference);
                    fallcounterClass.start();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
