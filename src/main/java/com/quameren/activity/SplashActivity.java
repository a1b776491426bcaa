package com.quameren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.PrefManager;

/**
 * The launcher: the user guide on first launch, else home when logged in, else login.
 */
public class SplashActivity extends OrbisActivity {

    private static final int SPLASH_TIME = 1500;

    /**
     * Set from the configuration's finger_print_lock: ask for the fingerprint lock on launch.
     */
    public static boolean firstTimeApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (new PrefManager(SplashActivity.this).isFirstTimeLaunch()) {
                    startActivity(new Intent(SplashActivity.this, UserGuideActivity.class));
                } else {
                    startActivity(nextScreen(SplashActivity.this));
                }
                finish();
            }
        }, SPLASH_TIME);
    }

    /**
     * Home for a logged-in user (login stores "STATUS", every logout removes it), else login.
     */
    static Intent nextScreen(Context ctx) {
        boolean loggedIn = !ctx.getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE).getString("STATUS", "").isEmpty();
        return new Intent(ctx, loggedIn ? TabHostActivity.class : LoginActivity.class);
    }
}
