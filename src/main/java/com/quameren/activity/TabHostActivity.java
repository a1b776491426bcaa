package com.quameren.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.quameren.R;

/**
 * The home that every screen returns to: a TabHost whose tabs hold whole screens, tab 0 the
 * dashboard, 1 the map, 2 the status message, 3 the profile and 4 fall and no-movement detection.
 * The int extra "tab" chooses the tab to show, and the String extra "MapScreen" = "true" (sent by
 * the geofence notifications) chooses the map; otherwise the dashboard shows.
 */
public class TabHostActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("Dashboard").setIndicator("Home")
                .setContent(new Intent(this, DashboardActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Map").setIndicator("Map")
                .setContent(new Intent(this, MapboxActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Message").setIndicator("Message")
                .setContent(new Intent(this, MessageActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Profile").setIndicator("Profile")
                .setContent(new Intent(this, ProfileActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("FallMove").setIndicator("Fall")
                .setContent(new Intent(this, FallMoveDetectActivity.class)));

        if ("true".equalsIgnoreCase(getIntent().getStringExtra("MapScreen"))) {
            tabHost.setCurrentTab(1);
        } else {
            tabHost.setCurrentTab(getIntent().getIntExtra("tab", 0));
        }
    }
}
