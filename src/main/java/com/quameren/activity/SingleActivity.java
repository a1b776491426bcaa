/*
 * Activity that only shows the activity_main layout on top of OrbisActivity's own setup.
 */
package com.quameren.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.quameren.R;

public class SingleActivity extends OrbisActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
